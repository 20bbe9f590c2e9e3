// Stands in for the redeem-code licence server (http://redeem-server.example/): it refuses every code.
package redeem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * GET /redeemcode/<package>/<code> answers {"code":1,"message":...}: no code is ever valid here.
 * Start: java redeem.RedeemServer [port]; a test: new RedeemServer(0). The app is pointed at it by
 * the system property diary.redeem (e.g. http://127.0.0.1:PORT/).
 */
public class RedeemServer {
    final HttpServer http;

    public RedeemServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        RedeemServer s = new RedeemServer(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
        System.out.println("Redeem server: -Ddiary.redeem=http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !parts[1].equals("redeemcode")) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] body = "{\"code\":1,\"message\":\"Invalid or expired code\"}".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
