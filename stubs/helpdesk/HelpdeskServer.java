// Stands in for the in-app helpdesk's server (the Mobihelp domain the app's settings name): access, account flags, solutions, tickets.
package helpdesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local HTTP server, state in memory. The app's side, under /mobihelp/ (JSON; the access
 * token from "register" in the header X-Access-Token): POST register {app_key, app_secret},
 * GET account, GET solutions, POST tickets {name, email, subject, description}, GET tickets,
 * GET tickets/<id>, POST tickets/<id>/notes {body}. Support's side, under /agent/ (header
 * X-Agent-Key = the app secret): POST folders {name, description}, POST folders/<id>/articles
 * {title, description}, GET tickets, POST tickets/<id>/replies {body}.
 * Start: java helpdesk.HelpdeskServer [port [appKey appSecret]]; a test: new HelpdeskServer(0, key, secret).
 */
public class HelpdeskServer {
    private final String appKey, appSecret;
    private final HttpServer http;
    /** The account flags the app reads; a test may change them. */
    public final JSONObject account = new JSONObject();
    private final Map<String, String> tokens = new HashMap<>(); // access token -> user
    private final List<JSONObject> folders = new ArrayList<>();
    private final Map<Long, JSONObject> tickets = new LinkedHashMap<>();
    private final Map<Long, String> owners = new HashMap<>(); // ticket id -> access token
    private long nextId = 1;

    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public HelpdeskServer(int port, String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        try {
            account.put("id", "1").put("app_disabled", false).put("conversations_enabled", true)
                    .put("external_support_enabled", false).put("external_support_url", "").put("rate_prompt_interval", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Unlike a hosted helpdesk, this server binds to the loopback address, so only clients on
        // the same machine can reach it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        HelpdeskServer server = args.length > 2 ? new HelpdeskServer(port, args[1], args[2])
                : new HelpdeskServer(port, "mivavan-diary", "mivavan-diary-secret");
        System.out.println("Helpdesk server on http://127.0.0.1:" + server.port() + "/ (app " + server.appKey + ")");
    }

    public synchronized long addFolder(String name, String description) throws JSONException {
        JSONObject folder = new JSONObject().put("id", nextId++).put("name", name).put("description", description)
                .put("articles", new JSONArray());
        folders.add(folder);
        return folder.getLong("id");
    }

    public synchronized long addArticle(long folderId, String title, String html) throws JSONException, Fail {
        for (JSONObject folder : folders) {
            if (folder.getLong("id") == folderId) {
                long id = nextId++;
                folder.getJSONArray("articles").put(new JSONObject().put("id", id).put("title", title).put("description", html));
                return id;
            }
        }
        throw new Fail(404, "no folder " + folderId);
    }

    /** Support's answer in a ticket's conversation. */
    public synchronized JSONObject reply(long ticketId, String body) throws JSONException, Fail {
        return addNote(ticket(ticketId), body, true);
    }

    public synchronized List<JSONObject> tickets() {
        return new ArrayList<>(tickets.values());
    }

    private JSONObject ticket(long id) throws Fail {
        JSONObject ticket = tickets.get(id);
        if (ticket == null) {
            throw new Fail(404, "no ticket " + id);
        }
        return ticket;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private JSONObject addNote(JSONObject ticket, String body, boolean incoming) throws JSONException, Fail {
        if (body == null || body.trim().isEmpty()) {
            throw new Fail(400, "empty text");
        }
        String time = now();
        JSONObject note = new JSONObject().put("id", nextId++).put("body", body).put("incoming", incoming).put("created_at", time);
        ticket.getJSONArray("notes").put(note);
        ticket.put("updated_at", time);
        return note;
    }

    private synchronized JSONObject route(String method, String path, JSONObject body, HttpExchange exchange) throws JSONException, Fail {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        if (p[0].equals("agent")) {
            if (!appSecret.equals(exchange.getRequestHeaders().getFirst("X-Agent-Key"))) {
                throw new Fail(401, "agent key required");
            }
            if (method.equals("POST") && p.length == 2 && p[1].equals("folders")) {
                return new JSONObject().put("id", addFolder(body.getString("name"), body.optString("description")));
            } else if (method.equals("POST") && p.length == 4 && p[1].equals("folders") && p[3].equals("articles")) {
                return new JSONObject().put("id", addArticle(Long.parseLong(p[2]), body.getString("title"), body.getString("description")));
            } else if (method.equals("GET") && p.length == 2 && p[1].equals("tickets")) {
                return new JSONObject().put("tickets", new JSONArray(tickets.values()));
            } else if (method.equals("POST") && p.length == 4 && p[1].equals("tickets") && p[3].equals("replies")) {
                return new JSONObject().put("note", reply(Long.parseLong(p[2]), body.getString("body")));
            }
            throw new Fail(404, "unknown " + method + " " + path);
        }
        if (!p[0].equals("mobihelp") || p.length < 2) {
            throw new Fail(404, "unknown " + path);
        }
        if (method.equals("POST") && p[1].equals("register")) {
            if (!appKey.equals(body.optString("app_key")) || !appSecret.equals(body.optString("app_secret"))) {
                throw new Fail(401, "unknown app or wrong secret");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, token);
            return new JSONObject().put("account_id", account.getString("id")).put("access_token", token);
        }
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        if (token == null || !tokens.containsKey(token)) {
            throw new Fail(401, "access token required");
        }
        if (method.equals("GET") && p[1].equals("account")) {
            return account;
        } else if (method.equals("GET") && p[1].equals("solutions")) {
            return new JSONObject().put("folders", new JSONArray(folders));
        } else if (p[1].equals("tickets") && p.length == 2 && method.equals("POST")) {
            String description = body.optString("description");
            if (description.trim().isEmpty()) {
                throw new Fail(400, "description required");
            }
            long id = nextId++;
            String subject = body.optString("subject");
            JSONObject ticket = new JSONObject().put("id", id).put("subject", subject.isEmpty() ? description : subject)
                    .put("description", description).put("name", body.optString("name")).put("email", body.optString("email"))
                    .put("created_at", now()).put("notes", new JSONArray());
            addNote(ticket, description, false);
            tickets.put(id, ticket);
            owners.put(id, token);
            return new JSONObject().put("ticket", ticket);
        } else if (p[1].equals("tickets") && p.length == 2 && method.equals("GET")) {
            JSONArray own = new JSONArray();
            for (JSONObject ticket : tickets.values()) {
                if (token.equals(owners.get(ticket.getLong("id")))) {
                    own.put(ticket);
                }
            }
            return new JSONObject().put("tickets", own);
        } else if (p[1].equals("tickets") && p.length >= 3) {
            long id = Long.parseLong(p[2]);
            if (!token.equals(owners.get(id))) {
                throw new Fail(404, "no ticket " + id);
            }
            if (method.equals("GET") && p.length == 3) {
                return new JSONObject().put("ticket", ticket(id));
            } else if (method.equals("POST") && p.length == 4 && p[3].equals("notes")) {
                return new JSONObject().put("note", addNote(ticket(id), body.optString("body"), false));
            }
        }
        throw new Fail(404, "unknown " + method + " " + path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            String text = bytes.toString("UTF-8");
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body, exchange).toString();
        } catch (Fail e) {
            status = e.status;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
