// Stands in for the weather service the app's weather client asked (stubs/com/mivavan/diary/weather/YahooWeather): it keeps
// the conditions reported for places and answers a place with the nearest report.
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import server.DiaryServer;

/**
 * One local HTTP server, state in memory. POST /report (form: lat, lon, code, temp_c, city,
 * country; code is the condition code, temp_c whole degrees Celsius) keeps the conditions at a
 * place. GET /weather?lat=&lon= answers the nearest report as JSON {code, temp_c, city, country},
 * or 404 "not found" when none is kept.
 * Start: java weather.WeatherServer [port]; a test: new WeatherServer(0). The app is pointed at it
 * by the system property diary.weather (e.g. http://127.0.0.1:PORT/).
 */
public class WeatherServer {
    static class Report {
        double lat, lon;
        int code, tempC;
        String city, country;
    }

    private final HttpServer http;
    private final List<Report> reports = new ArrayList<>();

    public WeatherServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        WeatherServer s = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        System.out.println("Weather server: -Ddiary.weather=http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    synchronized Report nearest(double lat, double lon) {
        Report best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Report r : reports) {
            double dLon = (r.lon - lon) * Math.cos(Math.toRadians(lat));
            double distance = (r.lat - lat) * (r.lat - lat) + dLon * dLon;
            if (distance < bestDistance) {
                best = r;
                bestDistance = distance;
            }
        }
        return best;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 404;
        String body = "not found";
        try {
            if ("POST".equals(ex.getRequestMethod()) && "/report".equals(path)) {
                Map<String, String> f = form(new String(DiaryServer.readAll(ex.getRequestBody()), "UTF-8"));
                Report r = new Report();
                r.lat = Double.parseDouble(f.get("lat"));
                r.lon = Double.parseDouble(f.get("lon"));
                r.code = Integer.parseInt(f.get("code"));
                r.tempC = Integer.parseInt(f.get("temp_c"));
                r.city = f.get("city");
                r.country = f.get("country");
                synchronized (this) {
                    reports.add(r);
                }
                status = 200;
                body = "kept";
            } else if ("GET".equals(ex.getRequestMethod()) && "/weather".equals(path)) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                Report r = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                if (r != null) {
                    status = 200;
                    body = new JSONObject().put("code", r.code).put("temp_c", r.tempC)
                            .put("city", r.city == null ? "" : r.city).put("country", r.country == null ? "" : r.country).toString();
                }
            }
        } catch (RuntimeException | JSONException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
