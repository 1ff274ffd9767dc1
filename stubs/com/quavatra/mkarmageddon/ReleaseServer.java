package com.quavatra.mkarmageddon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Substituto do serviço de releases, para os testes e o início do README: servidor HTTP do
 * próprio JDK numa porta livre do loopback, que lê as releases de uma pasta. Cada subpasta é uma
 * release com o nome da tag; nela, notes.md é o texto, um arquivo "draft" marca rascunho e os
 * demais arquivos são assets.
 *
 * GET /repos/{dono}/{nome}/releases?per_page=N lista até N releases, da mais nova para a mais
 * velha; GET /download/{tag}/{asset} entrega os bytes do asset. O resto é 404.
 */
final class ReleaseServer {

    private static final Pattern LIST = Pattern.compile("/repos/[^/]+/[^/]+/releases");
    private static final Pattern ASSET = Pattern.compile("/download/([^/]+)/([^/]+)");
    private static final Pattern PER_PAGE = Pattern.compile("(?:^|&)per_page=(\\d+)");

    private ReleaseServer() { }

    static HttpServer start(File folder) throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                var path = exchange.getRequestURI().getPath();
                Matcher asset = ASSET.matcher(path);
                File file = asset.matches() ? new File(new File(folder, asset.group(1)), asset.group(2)) : null;
                byte[] body;
                if (LIST.matcher(path).matches()) {
                    body = list(folder, exchange).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                } else if (file != null && isAsset(file)) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    private static String list(File folder, HttpExchange exchange) throws IOException, JSONException {
        var query = exchange.getRequestURI().getQuery();
        Matcher perPage = PER_PAGE.matcher(query == null ? "" : query);
        int limit = perPage.find() ? Integer.parseInt(perPage.group(1)) : 30;
        var base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/";

        File[] tags = folder.listFiles(File::isDirectory);
        Arrays.sort(tags, (a, b) -> byVersion(b.getName(), a.getName()));
        var releases = new JSONArray();
        for (int i = 0; i < Math.min(limit, tags.length); i++) {
            var tag = tags[i];
            var notes = new File(tag, "notes.md");
            var assets = new JSONArray();
            File[] files = tag.listFiles(ReleaseServer::isAsset);
            Arrays.sort(files);
            for (var file : files) {
                assets.put(new JSONObject()
                        .put("name", file.getName())
                        .put("size", file.length())
                        .put("browser_download_url", base + tag.getName() + "/" + file.getName()));
            }
            releases.put(new JSONObject()
                    .put("tag_name", tag.getName())
                    .put("draft", new File(tag, "draft").exists())
                    .put("body", notes.isFile() ? Files.readString(notes.toPath()) : "")
                    .put("assets", assets));
        }
        return releases.toString();
    }

    private static boolean isAsset(File file) {
        return file.isFile() && !file.getName().equals("notes.md") && !file.getName().equals("draft");
    }

    /** Compara as tags pelos números, em ordem: v1.10.0 vem depois de v1.9.2. */
    private static int byVersion(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return a.compareTo(b);
    }
}
