// Stands in for the themes host (https://themes.example/diary/): serves the theme catalogue themes.json and its preview images;
// and for the font catalogue's site (https://www.sample-journal.example/fonts/): its list and about pages and the font files.
package themes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * A static file host kept in memory: GET of a path put here answers its bytes, any other path 404.
 * Start: java themes.ThemeServer [port [folder [fontFolder]]] serves the files of the folder under
 * /diary/ and the font pages of putFonts under /fonts/; a test: new ThemeServer(0) and put(...). The
 * app reads the catalogue from the system property diary.themes (e.g.
 * http://127.0.0.1:PORT/diary/themes.json) and the font pages from diary.fonts (http://127.0.0.1:PORT/fonts/).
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
        if (args.length > 2)
            s.putFonts(new File(args[2]));
        System.out.println("Theme host: -Ddiary.themes=http://127.0.0.1:" + s.getPort() + "/diary/themes.json"
                + " -Ddiary.fonts=http://127.0.0.1:" + s.getPort() + "/fonts/");
    }

    /**
     * The font pages FontPicker opens: the lists (fonts_analytics.html, both queries) name the
     * folder's font files, a tap calling the page bridge App.onApply(name, download address here,
     * "2": a font to download); the about page links to the list through App.onOpenLink.
     */
    public void putFonts(File folder) throws IOException {
        String base = "http://127.0.0.1:" + getPort() + "/fonts/";
        StringBuilder list = new StringBuilder("<html><body>");
        File[] fonts = folder.listFiles((dir, name) -> name.matches("(?i).+\\.(ttf|otf)"));
        for (File f : fonts == null ? new File[0] : fonts) {
            String name = f.getName().replaceFirst("\\.[^.]*$", "");
            put("/fonts/files/" + f.getName(), Files.readAllBytes(f.toPath()));
            list.append(String.format("<p onclick=\"App.onApply('%s', '%sfiles/%s', '2')\">%s</p>", name, base,
                    URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20"), name));
        }
        put("/fonts/fonts_analytics.html", list.append("</body></html>").toString().getBytes("UTF-8"));
        put("/fonts/fonts_about.html", String.format("<html><body><a href=\"#\" onclick=\"App.onOpenLink('%s')\">%s</a>"
                + "</body></html>", base + "fonts_analytics.html?q=favorite", "All fonts").getBytes("UTF-8"));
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
                    : path.endsWith(".html") ? "text/html" : path.endsWith(".png") ? "image/png" : "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
