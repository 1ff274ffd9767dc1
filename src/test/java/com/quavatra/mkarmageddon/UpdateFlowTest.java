/*
 * Each test fills the per-test release folder, where a folder per tag holds an asset of known
 * bytes. It then launches the activity, waits for the "update check" thread and inspects the
 * latest AlertDialog. The tests cover the offer text, which release is picked, skipping,
 * downloading and starting the installer, the install permission path, and a download shorter than
 * listed. launcher keeps the controller from offer() so a test can pause and resume that same
 * activity.
 */
package com.quavatra.mkarmageddon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** O launcher contra o substituto do serviço de releases, da oferta à instalação. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Every asset gets these bytes, and the download test compares the saved file against them.
     */
    private static final byte[] APK = "bytes do apk novo".getBytes();

    /**
     * A fresh, empty release folder and server for each test.
     */
    @Rule public LauncherStart.Releases releases = new LauncherStart.Releases();
    private ActivityController<? extends Activity> launcher;

    @Test
    public void newerArm64ReleaseIsOffered() throws Exception {
        // notes.md beside the asset becomes the release text. The expected message shows the
        // Markdown marks removed and the link reduced to its words.
        Files.writeString(release("v1.1.0", "app-arm64-v8a.apk").toPath().resolveSibling("notes.md"),
                "## Novidades\n**Mais rápido**, veja [as notas](https://example.com/n).");

        var offer = offer();
        assertEquals("Atualização disponível: v1.1.0", shadowOf(offer).getTitle().toString());
        // The installed version shows as v1.0.0.
        assertEquals("Você tem a v1.0.0. Seus saves e configurações continuam.\n\n"
                + "Novidades\nMais rápido, veja as notas.", shadowOf(offer).getMessage().toString());
    }

    @Test
    public void draftsReleasesWithoutArm64AndOlderOnesArePassedOver() throws Exception {
        // v1.4.0 is a draft and v1.3.0 has no arm64 APK, so v1.2.0 is the one offered.
        new File(release("v1.4.0", "app-arm64-v8a.apk").getParentFile(), "draft").createNewFile();
        release("v1.3.0", "app-x86_64.apk");
        release("v1.2.0", "app-arm64-v8a.apk");
        assertEquals("Atualização disponível: v1.2.0", shadowOf(offer()).getTitle().toString());

        // A mais recente com APK arm64 não é mais nova: a busca para ali.
        new File(releases.getRoot(), "v1.2.0/draft").createNewFile();
        release("v1.0.0", "app-arm64-v8a.apk");
        release("v0.9.0", "app-arm64-v8a.apk");
        // If no new dialog appears, the latest one is still the earlier offer.
        assertNoOfferAfter(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void skippedVersionIsNotOfferedAgain() throws Exception {
        release("v1.2.0", "app-arm64-v8a.apk");
        release("v1.1.0", "app-arm64-v8a.apk");
        var offer = offer();
        // Recusada a mais recente, as mais velhas também ficam de fora.
        click(offer, AlertDialog.BUTTON_NEUTRAL);
        assertNoOfferAfter(offer);
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        release("v1.1.0", "app-arm64-v8a.apk");
        // Granted before the click, so the installer can start right after the download.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        var offer = offer();
        click(offer, AlertDialog.BUTTON_POSITIVE);
        LauncherStart.await("update download");

        // Where the download is expected to save the file.
        var apk = new File(offer.getContext().getExternalFilesDir(null), "updates/update.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertInstaller(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionSettingsOpenAndTheNextResumeInstalls() throws Exception {
        release("v1.1.0", "app-arm64-v8a.apk");
        // No install permission is granted here, so a request dialog follows the download.
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        LauncherStart.await("update download");

        var allow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permitir a instalação", shadowOf(allow).getTitle().toString());
        click(allow, AlertDialog.BUTTON_POSITIVE);
        var settings = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:com.quavatra.mkarmageddon", settings.getDataString());

        shadowOf(launcher.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // The pause and resume pair is what makes the checker go on to the install.
        launcher.pause().resume();
        assertInstaller(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void downloadShortOfTheListedSizeIsReported() throws Exception {
        var asset = release("v1.1.0", "app-arm64-v8a.apk");
        var offer = offer();
        // The listing still reports the original size, but the download now returns only 3 bytes.
        Files.write(asset.toPath(), new byte[] {1, 2, 3});
        click(offer, AlertDialog.BUTTON_POSITIVE);
        LauncherStart.await("update download");

        assertEquals("Não deu para baixar a atualização: o arquivo veio incompleto",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private File release(String tag, String asset) throws IOException {
        // TemporaryFolder.newFolder throws if the folder exists, so each tag can be created only
        // once per test.
        var file = new File(releases.newFolder(tag), asset);
        Files.write(file.toPath(), APK);
        return file;
    }

    /** O AlertDialog entrega o clique pela fila da tela. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling the main looper the click would not reach the listener.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fails at isShowing with a NullPointerException if no dialog was shown.
     */
    private AlertDialog offer() throws Exception {
        launcher = LauncherStart.launch();
        LauncherStart.await("update check");
        var offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        return offer;
    }

    private static void assertNoOfferAfter(AlertDialog last) throws Exception {
        // Opens a second launcher and waits for its check to finish.
        LauncherStart.launch();
        LauncherStart.await("update check");
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI from the provider, the APK MIME type and a read grant.
        assertEquals("content://com.quavatra.mkarmageddon.updates/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
