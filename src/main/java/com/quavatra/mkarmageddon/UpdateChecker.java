/*
 * Looks for a newer arm64 APK in a GitHub-style releases API, offers it in a dialog, downloads it
 * with a progress dialog to the "updates" folder of the app's external files, and opens the system
 * installer on it. The activity drives everything through onResume: the first call starts a
 * background check, check posts offer to the UI thread, the offer's button starts download, and
 * download's worker posts install back to the UI thread. If the app may not install packages,
 * install parks the file in pending and the next onResume retries once permission is granted. A
 * skipped version is stored in the "launcher" preferences.
 */
package com.quavatra.mkarmageddon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

final class UpdateChecker {

    /**
     * UpdateProvider serves only a file with exactly this name, so the download target and the
     * content URI must both use it.
     */
    static final String APK_NAME = "update.apk";

    private static final String KEY_SKIP = "update_skip_version";

    private final Activity activity;
    private final String repo;
    private final SharedPreferences preferences;

    /**
     * Set on the first onResume and never reset, so the network check runs at most once per
     * instance, even after a failed check.
     */
    private boolean checked;
    private File pending; // APK esperando a permissão "instalar apps desconhecidos"

    UpdateChecker(Activity activity, String repo) {
        this.activity = activity;
        this.repo = repo;
        this.preferences = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    void onResume() {
        // Volta da tela de permissão: o usuário pode ter ativado a fonte agora.
        if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) {
            var apk = pending;
            // Cleared before install so later resumes do not reopen the installer; if permission
            // is still missing, install sets it again.
            pending = null;
            install(apk);
            return;
        }
        if (checked) {
            return;
        }
        checked = true;
        new Thread(this::check, "update check").start();
    }

    private static String installedVersion(Activity activity) {
        try {
            var info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception ignored) {
            // A failed lookup yields "0", so any release with a nonzero numeric part counts as
            // newer.
            return "0";
        }
    }

    /**
     * Compares dot-separated numeric parts left to right, with missing parts read as 0. For
     * example, "3.0.1-2" against "3.0.0" compares 3=3, 0=0, then 1>0, giving true. "3.0" against
     * "3.0.0" is equal and gives false.
     */
    static boolean newer(String candidate, String current) {
        // Ignora o sufixo de build (3.0.0-2 → 3.0.0).
        String[] a = candidate.split("-")[0].split("\\.");
        String[] b = current.split("-")[0].split("\\.");

        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int na = i < a.length ? parse(a[i]) : 0;
            int nb = i < b.length ? parse(b[i]) : 0;
            if (na != nb) {
                return na > nb;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped first, so "0rc1" becomes "01", giving 1. An empty or
            // overflowing part throws and counts as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The request is sent only when the caller asks for the response. download overrides the JSON
     * Accept header.
     */
    private static java.net.HttpURLConnection open(String url) throws Exception {
        var connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "mka-port-updater");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Runs on a background thread. Every failure, including a malformed JSON body, is only logged,
     * so the user sees nothing.
     */
    private void check() {
        try {
            // A propriedade update.api troca o serviço de releases (o substituto dos testes).
            var api = open(System.getProperty("update.api", "https://api.github.com")
                    + "/repos/" + repo + "/releases?per_page=10");
            if (api.getResponseCode() != 200) {
                return; // resposta diferente de 200: silêncio
            }
            String body;
            try (InputStream in = api.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            var releases = new JSONArray(body);
            var installed = installedVersion(activity);

            // Releases are taken in API order. The first non-draft release with an arm64 APK
            // decides the outcome, and older entries are never examined.
            for (int i = 0; i < releases.length(); i++) {
                var release = releases.getJSONObject(i);
                if (release.optBoolean("draft")) {
                    continue;
                }
                var assets = release.optJSONArray("assets");
                String url = null;
                long size = 0;
                for (int j = 0; assets != null && j < assets.length(); j++) {
                    var asset = assets.getJSONObject(j);
                    // Fica com o último APK arm64 da release.
                    if (asset.optString("name").endsWith(".apk")
                            && asset.optString("name").contains("arm64")) {
                        url = asset.optString("browser_download_url");
                        size = asset.optLong("size");
                    }
                }
                if (url == null) {
                    continue; // release sem APK arm64: passa para a próxima
                }

                // Drops a leading v, so tag "v3.1.0" gives "3.1.0". The skip check then compares
                // this exact string with the stored one.
                var version = release.optString("tag_name").replaceFirst("^[vV]", "");
                if (!newer(version, installed) || version.equals(preferences.getString(KEY_SKIP, ""))) {
                    return; // esta é a mais recente: o usuário já a tem (ou recusou)
                }
                var notes = plain(release.optString("body"));
                // Copies into effectively final locals because the lambda cannot capture url and
                // size, which the loop reassigns.
                String assetUrl = url;
                long assetSize = size;
                activity.runOnUiThread(() -> offer(version, installed, notes, assetUrl, assetSize));
                return;
            }
        } catch (Exception e) {
            Log.i("mka", "update check: " + e);
        }
    }

    private static String plain(String markdown) {
        // Reduces markdown to dialog text. It removes alert markers, heading hashes, quote
        // markers, bold marks, backticks and pipes, and keeps only the text of a [text](target)
        // link. Runs of three or more newlines become one blank line. The result is cut at 900
        // characters plus an ellipsis.
        String text = markdown
                .replace("\r", "")
                .replaceAll("(?m)^>\\s*\\[!\\w+\\]\\s*$", "") // "> [!WARNING]"
                .replaceAll("(?m)^#+\\s*", "")
                .replaceAll("(?m)^>\\s?", "")
                .replaceAll("\\*\\*|`|\\|", "")
                .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        return text.length() > 900 ? text.substring(0, 900) + "…" : text;
    }

    private void offer(String version, String installed, String notes, String url, long size) {
        // The check thread can finish after the activity started closing; no dialog is shown then.
        if (activity.isFinishing()) {
            return;
        }
        new android.app.AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Atualização disponível: v" + version)
                .setMessage("Você tem a v" + installed
                        + ". Seus saves e configurações continuam.\n\n" + notes)
                .setPositiveButton("Atualizar", (d, w) -> download(version, url, size))
                .setNegativeButton("Depois", null)
                .setNeutralButton("Pular esta", (d, w) ->
                        preferences.edit().putString(KEY_SKIP, version).apply())
                .show();
    }

    private void download(String version, String url, long size) {
        float density = activity.getResources().getDisplayMetrics().density;
        var box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(density * 20);
        box.setPadding(pad, pad / 2, pad, 0);

        var bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs on a 0–1000 scale. For example, 5 MB of 20 MB gives 1000*5/20 = 250.
        bar.setMax(1000);
        var status = new TextView(activity);
        status.setTextSize(13);
        status.setText("Baixando…");
        box.addView(bar);
        box.addView(status);

        // A one-element array lets the Cancel button's lambda set a flag that the worker thread
        // reads.
        boolean[] cancelled = {false};
        var dialog = new android.app.AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Baixando a v" + version)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancelar", (d, w) -> cancelled[0] = true)
                .show();

        new Thread(() -> {
            var updatesDir = new File(activity.getExternalFilesDir(null), "updates");
            updatesDir.mkdirs();
            // Every download overwrites this same file, which is the one UpdateProvider serves.
            var target = new File(updatesDir, APK_NAME);
            String error = null;

            try {
                var connection = open(url);
                connection.setRequestProperty("Accept", "application/octet-stream");
                // Prefers the server's Content-Length and falls back to the size reported by the
                // API. If both are unknown, progress is never shown.
                long total = connection.getContentLengthLong() > 0
                        ? connection.getContentLengthLong() : size;

                try (InputStream in = connection.getInputStream();
                        var out = new java.io.FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    long lastUpdate = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // Cancellation is seen only after a read returns, so a stalled read delays
                        // it until the read timeout.
                        if (cancelled[0]) {
                            throw new java.io.IOException("cancelado");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        // Updates the UI at most every 150 ms. The total>0 test keeps the division
                        // safe.
                        if (now - lastUpdate > 150 && total > 0) {
                            long d = done;
                            long t = total;
                            activity.runOnUiThread(() -> {
                                bar.setProgress((int) (1000 * d / t));
                                // Locale.ROOT keeps "." as the decimal separator. A MB here is
                                // 1048576 bytes.
                                status.setText(String.format(java.util.Locale.ROOT,
                                        "%.1f de %.1f MB", d / 1048576.0, t / 1048576.0));
                            });
                            lastUpdate = now;
                        }
                    }
                    // Checked only when the API gave a size. A short file stays on disk but is not
                    // installed.
                    if (size > 0 && done != size) {
                        error = "o arquivo veio incompleto";
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }

            String finalError = error;
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                // The cancel path also throws and sets error, so this test must come first, or a
                // cancelled download would report an error.
                if (cancelled[0]) {
                    return;
                }
                if (finalError != null) {
                    new android.app.AlertDialog.Builder(activity,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setMessage("Não deu para baixar a atualização: " + finalError)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                install(target);
            });
        }, "update download").start();
    }

    /**
     * Works on the UI thread. The apk argument matters only for pending, because the intent always
     * points at APK_NAME through UpdateProvider.
     */
    private void install(File apk) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;
            new android.app.AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Permitir a instalação")
                    .setMessage("Para instalar a atualização, o Android pede para permitir que "
                            + "este app instale apps. Ative a opção na próxima tela e volte.")
                    .setPositiveButton("Abrir", (d, w) -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Agora não", (d, w) -> pending = null)
                    .show();
            return;
        }

        // The installer reads the file through the content URI. The read grant gives it access for
        // this intent only.
        var intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateProvider.uriFor(activity, APK_NAME),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Failure to launch the installer is reported in a dialog instead of crashing the
            // activity.
            activity.startActivity(intent);
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setMessage("Não deu para abrir o instalador: " + e.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
