// Local HTTP stand-in for the servers the app talks to (update host, media and image hosts,
// portal pages, the subtitle service). It serves the files of one folder, with Range requests,
// "/redirect?to=PATH" answering 302, and the subtitle API at "/subs" (a=search and a=get),
// answering from the folder's "subs/<LANG>/" files. Only loopback is used.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalServer implements AutoCloseable {
    public final File root;
    public final HttpServer server;

    public LocalServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/redirect")) {
                ex.getResponseHeaders().add("Location", q.get("to"));
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/subs")) {
                subtitles(ex, q);
            } else {
                serve(ex, new File(root, path));
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    void subtitles(HttpExchange ex, Map<String, String> q) throws Exception {
        if ("get".equals(q.get("a"))) {
            serve(ex, new File(root, "subs/" + q.get("u")));
            return;
        }
        JSONObject r = new JSONObject();
        if (q.getOrDefault("dev", "").isEmpty()) {
            r.put("ok", false).put("why", "nokey");
        } else if (q.getOrDefault("name", "").isEmpty()) {
            r.put("ok", false).put("why", "noname");
        } else {
            JSONArray subs = new JSONArray();
            String name = words(q.get("name"));
            for (String lang : q.getOrDefault("langs", "").split(",")) {
                File[] files = new File(root, "subs/" + lang).listFiles();
                if (files != null) for (File f : files)
                    if (words(f.getName()).contains(name))
                        subs.put(new JSONObject().put("l", lang).put("u", lang + "/" + f.getName()));
            }
            r.put("ok", true).put("subs", subs);
        }
        send(ex, 200, r.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static String words(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ");
    }

    void serve(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start byte is read: a given end is ignored and the rest of the file is
            // sent, and a suffix range such as bytes=-500, which HTTP defines as the last 500
            // bytes, parses "" and gets a 500 from handle.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= body.length) {
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            byte[] part = java.util.Arrays.copyOfRange(body, from, body.length);
            send(ex, 206, part, null);
            return;
        }
        send(ex, 200, body, null);
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
