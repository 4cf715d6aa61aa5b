// A small working replacement for the school's backend, written for this app:
// an HTTP server on 127.0.0.1 serving every call under /ecc-RLS/, the seeded images and the uploads.
// State lives in memory, seeded from stubs/server/data/seed.json (found from the working directory).
// Seeded accounts (password 123456 each): teacher, admin, score, both.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final String CONTEXT = "/ecc-RLS/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Path uploadDir;
    private Store store;

    private StubServer(HttpServer http, Path dataDir, Path uploadDir) throws IOException {
        this.http = http;
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        this.store = Store.load(dataDir.resolve("seed.json"), uploadDir);
        this.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            Path data = findData();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StubServer s = new StubServer(http, data, Files.createTempDirectory("redflower-upload"));
            http.createContext(CONTEXT, s::handle);
            http.setExecutor(s.pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    /** Reloads the state from the seed and drops the uploads. */
    public synchronized void reset() {
        try {
            clearUploads();
            store = Store.load(dataDir.resolve("seed.json"), uploadDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            clearUploads();
            Files.deleteIfExists(uploadDir);
        } catch (IOException e) {
            // the temp dir is left behind
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
    }

    private static Path findData() throws IOException {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            for (String rel : new String[]{"stubs/server/data", "data"}) {
                if (Files.isRegularFile(dir.resolve(rel).resolve("seed.json"))) {
                    return dir.resolve(rel);
                }
            }
        }
        throw new IOException("stubs/server/data/seed.json not found from the working directory");
    }

    private void clearUploads() throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(uploadDir)) {
            for (Path p : files) {
                Files.deleteIfExists(p);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
            Form f = Form.parse(ex);
            Store.Reply r;
            synchronized (this) {
                r = store.call(path, f);
            }
            send(ex, r != null ? r : file(path));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, new Store.Reply(500, "application/json; charset=UTF-8",
                    "{\"error\":1,\"errorMsg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    /** Seeded images (img/), the APK (apk/) and uploads (upload/), by GET. */
    private Store.Reply file(String path) throws IOException {
        Path p = null;
        if (!path.contains("..")) {
            if (path.startsWith("upload/")) {
                p = uploadDir.resolve(path.substring("upload/".length()));
            } else if (path.startsWith("img/") || path.startsWith("apk/")) {
                p = dataDir.resolve(path);
            }
        }
        if (p == null || !Files.isRegularFile(p)) {
            return new Store.Reply(404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
        // Uploads are named by their content (Store.save), so the extension tells the type.
        String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".png") ? "image/png"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Store.Reply(200, type, Files.readAllBytes(p));
    }

    private static void send(HttpExchange ex, Store.Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }
}
