/*
 * Requests arrive on a daemon thread pool bound to loopback. handle() collapses repeated slashes,
 * trims end slashes, and records the request under the list's lock, waking await() callers, before
 * routing: files/ paths go to serveFile, which answers 206 or 416 for a Range header. Other paths
 * go to serveData, which fills {{base}} and {{md5|size:files/...}} placeholders and hashes the
 * filled text. If the request body's "md5" field matches that hash, serveData answers a short
 * "unchanged" object; otherwise it inserts an md5 key into an object that lacks one at top level.
 * inside() rejects paths whose canonical form leaves the data folder, and any throwable becomes a
 * 500.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's backend (config, widget data, reports, and the zips and images they point at).
 * A request to /PATH is answered from DATA/PATH.json; GET /files/NAME serves DATA/files/NAME (with Range),
 * /files/DIR.zip zips the folder DATA/files/DIR when no such file exists. Every request is recorded.
 * Plain JDK only, so it also runs on its own: java -cp target/classes server.StubServer 8080
 * See stubs/server/README.md for the data-file conventions.
 */
public final class StubServer {

    /** One request as the server received it. Header names are lower case. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Recorded(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " /" + path + " " + headers + " " + body;
        }
    }

    private static final Pattern FILE_REF = Pattern.compile("\\{\\{(md5|size):files/([^}]+)}}");
    private static final Pattern REQ_MD5 = Pattern.compile("\"md5\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer http;
    private final File data;
    private final List<Recorded> recorded = new ArrayList<>();

    private StubServer(HttpServer http, File data) {
        this.http = http;
        this.data = data;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data folder of system property stub.data, else stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("stub.data", "stubs/server/data")));
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http, dataDir);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + server.baseUrl() + " serving " + server.data.getAbsolutePath());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, no trailing slash; {{base}} in data files becomes this. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public List<Recorded> requests() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** The first recorded request to path (no leading slash) that arrives within timeoutMs, or null. */
    public Recorded await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (recorded) {
            while (true) {
                for (Recorded r : recorded) {
                    if (r.path.equals(path)) return r;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                recorded.wait(left);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw text, since URI would read a path starting with "//" as a host.
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/").replaceAll("^/|/$", "");
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (recorded) {
                recorded.add(new Recorded(ex.getRequestMethod(), path, q < 0 ? null : raw.substring(q + 1), Collections.unmodifiableMap(headers), body));
                recorded.notifyAll();
            }
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring("files/".length()));
            } else {
                serveData(ex, path, body);
            }
        } catch (Throwable t) {
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void serveData(HttpExchange ex, String path, String requestBody) throws IOException {
        File f = inside(new File(data, path + ".json"));
        if (f == null || !f.isFile()) {
            send(ex, 404, "application/json", ("{\"code\":404,\"msg\":\"no data for " + path + "\"}").getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String text = substitute(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        String md5 = md5(text.getBytes(StandardCharsets.UTF_8));
        Matcher asked = REQ_MD5.matcher(requestBody);
        if (asked.find() && asked.group(1).equals(md5)) {
            // The client already holds this data: same md5 back, nothing else.
            text = "{\"code\":0,\"msg\":\"unchanged\",\"md5\":\"" + md5 + "\"}";
        } else if (text.trim().startsWith("{") && !hasTopLevelKey(text, "md5")) {
            int open = text.indexOf('{');
            String rest = text.substring(open + 1).trim();
            text = text.substring(0, open + 1) + "\"md5\":\"" + md5 + "\"" + (rest.startsWith("}") ? "" : ",") + text.substring(open + 1);
        }
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = fileBytes(name);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String type = name.endsWith(".zip") ? "application/zip" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, type, bytes, null);
            return;
        }
        long len = bytes.length;
        long from;
        long to;
        if (m.group(1).isEmpty()) { // bytes=-N: the last N bytes
            from = Math.max(0, len - Long.parseLong(m.group(2)));
            to = len - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
        }
        if (from >= len || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, type, new byte[0], null);
            return;
        }
        send(ex, 206, type, Arrays.copyOfRange(bytes, (int) from, (int) to + 1), "bytes " + from + "-" + to + "/" + len);
    }

    /** DATA/files/NAME, or for NAME = DIR.zip without such a file, the folder DATA/files/DIR zipped; null if neither. */
    private byte[] fileBytes(String name) throws IOException {
        File files = new File(data, "files");
        File f = inside(new File(files, name));
        if (f == null) return null;
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        File dir = name.endsWith(".zip") ? inside(new File(files, name.substring(0, name.length() - 4))) : null;
        if (dir == null || !dir.isDirectory()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addToZip(zip, dir, "");
        }
        return out.toByteArray();
    }

    // Sorted entries with a fixed time, so the same folder always gives the same bytes (and md5).
    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            ZipEntry e = new ZipEntry(prefix + c.getName() + (c.isDirectory() ? "/" : ""));
            e.setTime(315532800000L);
            zip.putNextEntry(e);
            if (c.isFile()) zip.write(Files.readAllBytes(c.toPath()));
            zip.closeEntry();
            if (c.isDirectory()) addToZip(zip, c, prefix + c.getName() + "/");
        }
    }

    private String substitute(String text) throws IOException {
        text = text.replace("{{base}}", baseUrl());
        Matcher m = FILE_REF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            byte[] bytes = fileBytes(m.group(2));
            String value;
            if (bytes == null) {
                value = "";
            } else if (m.group(1).equals("size")) {
                value = String.valueOf(bytes.length);
            } else {
                value = md5(bytes);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Whether the JSON object text has the key at its top level (strings and nesting skipped). */
    private static boolean hasTopLevelKey(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (end < json.length() && json.charAt(end) != '"') {
                    end += json.charAt(end) == '\\' ? 2 : 1;
                }
                if (depth == 1 && json.substring(i + 1, Math.min(end, json.length())).equals(key)
                        && json.substring(end + 1).trim().startsWith(":")) {
                    return true;
                }
                i = end;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return false;
    }

    private File inside(File f) throws IOException {
        String root = data.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(root) ? f : null;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
