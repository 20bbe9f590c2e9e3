// Stands in for the themes host (https://themes.example/diary/): serves the theme catalogue themes.json and its preview images.
package themes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A static file host kept in memory: GET of a path put here answers its bytes, any other path 404.
 * Start: java themes.ThemeServer [port [folder]] serves the files of the folder under /diary/;
 * a test: new ThemeServer(0) and put(...). The app reads the catalogue from the system property
 * diary.themes (e.g. http://127.0.0.1:PORT/diary/themes.json).
 */
public class ThemeServer {
    final HttpServer http;
    final Map<String, byte[]> files = new HashMap<>();

    public ThemeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ThemeServer s = new ThemeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        File[] dir = args.length > 1 ? new File(args[1]).listFiles() : null;
        for (File f : dir == null ? new File[0] : dir) {
            s.put("/diary/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        System.out.println("Theme host: -Ddiary.themes=http://127.0.0.1:" + s.getPort() + "/diary/themes.json");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void put(String path, byte[] body) {
        files.put(path, body);
    }

    synchronized byte[] get(String path) {
        return files.get(path);
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body = "GET".equals(ex.getRequestMethod()) ? get(ex.getRequestURI().getPath()) : null;
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
                    : path.endsWith(".png") ? "image/png" : "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
