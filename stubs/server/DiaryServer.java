// Stands in for the diary backend (https://notes-backend.example/api/v2/) and its media CDN (http://cdn.media-host.example/assets/).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local HTTP server, state in memory: the endpoints DiaryApi calls under /api/v2/ (replies
 * {code, data}; data.message when code != 0) and the uploaded media under /assets/<hash>.
 * Mails (activation and invitation links in the form MainActivity opens, new passwords) are printed
 * on standard output.
 * Start: java server.DiaryServer [port]; a test: new DiaryServer(0).
 */
public class DiaryServer {
    static final int MISSING = 1, BAD_LOGIN = 3, DENIED = 4, EMAIL_TAKEN = 6, NOT_FOUND = 7, INACTIVE = 9, BAD_PASSWORD = 11;
    static final int PAGE = 20;
    static final String[] ITEM_FIELDS = {"title", "context", "content", "content_visible", "poster", "created_time",
            "last_modified", "uid", "assets", "tag_server_ids"};

    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Account {
        long id;
        String email, password, name, avatar = "", activationCode, premium = "";
        boolean active;
        final Map<String, String> devices = new HashMap<>();
    }

    static class Diary {
        long id, owner, created, modified, lastSync;
        String context;
        final Map<Long, Integer> members = new LinkedHashMap<>(); // account id -> 0 owner, 1 read-write, 2 read-only
    }

    static class Item {
        long id, diary, author, lastSync;
        final Map<String, String> f = new HashMap<>();
    }

    static class Tag {
        long id, diary;
        String keyword, uid;
    }

    static class Invitation {
        long id, diary, account;
        String email, code;
        int permission, state; // 0 pending, 1 accepted, 2 rejected
    }

    static class Req {
        final Map<String, List<String>> m = new HashMap<>();

        String get(String k) {
            List<String> l = m.get(k);
            return l == null ? null : l.get(0);
        }

        String need(String k) throws Fail {
            String v = get(k);
            if (v == null || v.isEmpty()) throw new Fail(MISSING, "Missing " + k);
            return v;
        }

        void parse(String s) throws UnsupportedEncodingException {
            if (s == null) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.computeIfAbsent(URLDecoder.decode(kv.substring(0, i), "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    final HttpServer http;
    final Random random = new Random();
    long nextId = 1, clock;
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Diary> diaries = new LinkedHashMap<>();
    final Map<Long, Item> items = new LinkedHashMap<>();
    final Map<Long, Tag> tags = new LinkedHashMap<>();
    final Map<Long, Invitation> invitations = new LinkedHashMap<>();
    final Map<String, String> mediaTypes = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, String> mails = new HashMap<>();

    public DiaryServer(int port) throws IOException {
        // Unlike the public backend and CDN, this server binds to the loopback address, so only
        // clients on the same machine can reach it.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DiaryServer s = new DiaryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Diary server: -Ddiary.api=http://127.0.0.1:" + s.getPort() + "/api/v2/ -Ddiary.cdn=http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** What the real service mails to a new account. */
    public synchronized String getActivationCode(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.activationCode;
    }

    /** What the real service mails to an invited e-mail: id and code of its latest invitation. */
    public synchronized String[] getInvitation(String email) {
        Invitation last = null;
        for (Invitation i : invitations.values()) if (i.email.equalsIgnoreCase(email)) last = i;
        return last == null ? null : new String[]{String.valueOf(last.id), last.code};
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod(), type = "application/json; charset=utf-8";
        byte[] body = readAll(ex.getRequestBody()), out = new byte[0];
        int status = 200;
        try {
            if (path.startsWith("/assets/") && method.equals("GET") && media.containsKey(path.substring(8))) {
                type = mediaTypes.get(path.substring(8));
                out = media.get(path.substring(8));
            } else if (path.startsWith("/api/v2/")) {
                String[] p = path.substring(8).split("/");
                Req r = new Req();
                r.parse(ex.getRequestURI().getRawQuery());
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) r.parse(new String(body, "UTF-8"));
                JSONObject reply;
                try {
                    JSONObject data = p[0].equals("upload") && p.length == 2 ? upload(p[1], contentType, body) : api(method, p, r);
                    // account/information is read without the envelope: its fields are at the top.
                    reply = path.startsWith("/api/v2/account/information/") ? data.put("code", 0) : new JSONObject().put("code", 0).put("data", data);
                } catch (Fail f) {
                    reply = new JSONObject().put("code", f.code).put("data", new JSONObject().put("message", f.getMessage()));
                }
                out = reply.toString().getBytes("UTF-8");
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    JSONObject upload(String hash, String contentType, byte[] body) throws Fail {
        if (body.length == 0) throw new Fail(MISSING, "Empty upload");
        media.put(hash, body);
        mediaTypes.put(hash, contentType == null ? "application/octet-stream" : contentType);
        return new JSONObject();
    }

    JSONObject api(String method, String[] p, Req r) throws Fail, JSONException {
        StringBuilder route = new StringBuilder(method).append(' ').append(p[0]);
        for (int i = 1; i < p.length; i++) route.append('/').append(p[i].matches("-?\\d+") ? "#" : p[i]);
        Account a;
        Diary d;
        Invitation inv;
        JSONArray list = new JSONArray();
        switch (route.toString()) {
            case "POST account/email/create": {
                String email = r.need("email").trim(), password = r.need("password");
                if (byEmail(email) != null) throw new Fail(EMAIL_TAKEN, "This e-mail is already registered");
                if (!password.matches("[\\x21-\\x7e]+")) throw new Fail(BAD_PASSWORD, "The password has a character that is not allowed");
                a = new Account();
                a.id = nextId++;
                a.email = email;
                a.password = password;
                a.name = r.get("name") != null ? r.get("name") : email;
                a.activationCode = String.format("%06d", random.nextInt(1000000));
                accounts.put(a.id, a);
                mail(email, "activate the account: com.mivavan.diary://notes/activate?email=" + encode(email)
                        + "&active_code=" + a.activationCode);
                return new JSONObject();
            }
            case "POST account/email/active":
                a = byEmail(r.need("email"));
                if (a == null || !a.activationCode.equals(r.need("access_token"))) throw new Fail(BAD_LOGIN, "Wrong e-mail or activation code");
                a.active = true;
                return new JSONObject();
            case "POST account/login/email": {
                a = byEmail(r.need("email"));
                if (a == null || !a.password.equals(r.need("password"))) throw new Fail(BAD_LOGIN, "Wrong e-mail or password");
                if (!a.active) throw new Fail(INACTIVE, "The account must be activated first");
                device(a, r);
                String token = UUID.randomUUID().toString();
                tokens.put(token, a.id);
                return new JSONObject().put("access_token", token).put("id", a.id);
            }
            // Facebook and Google sign-ins always fail here with BAD_LOGIN, because no token is
            // checked with those services. Against this server only e-mail accounts, created and
            // activated through account/email, can log in.
            case "POST account/login/facebook":
            case "POST account/login/google":
                throw new Fail(BAD_LOGIN, "This server cannot check " + p[2] + " sign-in tokens");
            case "POST account/email/reset_password":
                a = byEmail(r.need("email"));
                if (a == null) throw new Fail(BAD_LOGIN, "Unknown e-mail");
                a.password = UUID.randomUUID().toString().substring(0, 8);
                mail(a.email, "new password " + a.password);
                return new JSONObject();
            case "GET account/information/#":
                a = accounts.get(Long.parseLong(p[2]));
                if (a == null) throw new Fail(NOT_FOUND, "Unknown account");
                return user(a);
            case "POST account/premium/#":
                auth(r, p[2]).premium = r.get("premium") == null ? "" : r.get("premium");
                return new JSONObject();
            case "POST device":
                device(auth(r, r.need("account_id")), r);
                return new JSONObject();
            case "GET diary/#":
                a = auth(r, p[1]);
                if (r.get("diary_id") != null) return new JSONObject().put("diary", json(diary(r.get("diary_id"), a, 2), a));
                for (Diary x : diaries.values()) if (x.members.containsKey(a.id)) list.put(json(x, a));
                return new JSONObject().put("diaries", list);
            case "POST diary/#":
                a = auth(r, p[1]);
                d = new Diary();
                d.id = nextId++;
                d.owner = a.id;
                d.members.put(a.id, 0);
                d.context = r.get("context") == null ? "{}" : r.get("context");
                d.lastSync = tick();
                d.created = num(r.get("created_time"), d.lastSync);
                d.modified = num(r.get("last_modified"), d.created);
                diaries.put(d.id, d);
                return new JSONObject().put("id", d.id);
            case "PUT diary/#":
                a = auth(r, p[1]);
                d = diary(r.need("id"), a, 1);
                if (r.get("context") != null) d.context = r.get("context");
                d.modified = num(r.get("last_modified"), d.modified);
                d.lastSync = tick();
                return json(d, a);
            case "DELETE diary/#": {
                long gone = diary(r.need("diary_id"), auth(r, p[1]), 0).id;
                diaries.remove(gone);
                items.values().removeIf(x -> x.diary == gone);
                tags.values().removeIf(x -> x.diary == gone);
                invitations.values().removeIf(x -> x.diary == gone);
                return new JSONObject();
            }
            case "GET diary/#/#": {
                d = diary(p[2], auth(r, p[1]), 2);
                if (r.get("item_id") != null) return new JSONObject().put("item", json(item(d, r.get("item_id"))));
                List<Item> all = new ArrayList<>();
                for (Item x : items.values()) if (x.diary == d.id) all.add(x);
                Collections.sort(all, (x, y) -> Long.compare(num(y.f.get("created_time"), 0), num(x.f.get("created_time"), 0)));
                int from = (int) num(r.get("cursor"), 0), to = Math.min(from + PAGE, all.size());
                for (int i = from; i < to; i++) list.put(json(all.get(i)));
                JSONObject page = new JSONObject().put("items", list).put("more", to < all.size());
                return to < all.size() ? page.put("cursor", String.valueOf(to)) : page;
            }
            case "POST diary/#/#": {
                a = auth(r, p[1]);
                d = diary(p[2], a, 1);
                Item it = new Item();
                it.id = nextId++;
                it.diary = d.id;
                it.author = a.id;
                items.put(it.id, it);
                return new JSONObject().put("id", save(it, d, r).id);
            }
            case "PUT diary/#/#":
                d = diary(p[2], auth(r, p[1]), 1);
                return new JSONObject().put("last_sync", save(item(d, r.need("id")), d, r).lastSync);
            case "DELETE diary/#/#":
                d = diary(p[2], auth(r, p[1]), 1);
                items.remove(item(d, r.need("item_id")).id);
                d.lastSync = tick();
                return new JSONObject();
            case "GET sync/#/#": {
                a = auth(r, p[1]);
                d = diary(p[2], a, 2);
                long since = num(r.get("last_sync"), 0);
                if (d.lastSync <= since) return new JSONObject().put("is_synced", 0);
                for (Item x : items.values()) if (x.diary == d.id && x.lastSync > since) list.put(json(x));
                return new JSONObject().put("is_synced", 1).put("items", list).put("diary", json(d, a));
            }
            case "GET tag/#":
                a = auth(r, p[1]);
                for (String id : r.m.containsKey("diary_id") ? r.m.get("diary_id") : Collections.<String>emptyList()) {
                    Diary x = diaries.get(num(id, -1));
                    if (x == null || !x.members.containsKey(a.id)) continue;
                    JSONArray t = new JSONArray();
                    for (Tag tag : tags.values()) if (tag.diary == x.id) t.put(new JSONObject().put("keyword", tag.keyword).put("id", tag.id));
                    list.put(new JSONObject().put("diary_id", x.id).put("tags", t));
                }
                return new JSONObject().put("data", list);
            case "POST tag/#/#": {
                d = diary(p[2], auth(r, p[1]), 1);
                JSONArray sent = new JSONArray(r.need("data"));
                for (int i = 0; i < sent.length(); i++) {
                    String keyword = sent.getJSONObject(i).getString("keyword");
                    Tag tag = null;
                    for (Tag x : tags.values()) if (x.diary == d.id && x.keyword.equals(keyword)) tag = x;
                    if (tag == null) {
                        tag = new Tag();
                        tag.id = nextId++;
                        tag.diary = d.id;
                        tag.keyword = keyword;
                        tag.uid = sent.getJSONObject(i).optString("uid", UUID.randomUUID().toString());
                        tags.put(tag.id, tag);
                    }
                    list.put(new JSONObject().put("keyword", tag.keyword).put("id", tag.id).put("uid", tag.uid));
                }
                return new JSONObject().put("tags", list);
            }
            case "PUT tag/#/#": {
                d = diary(p[2], auth(r, p[1]), 1);
                JSONArray sent = new JSONObject(r.need("data")).getJSONArray("tags");
                for (int i = 0; i < sent.length(); i++) {
                    Tag tag = tags.get(sent.getJSONObject(i).getLong("id"));
                    if (tag != null && tag.diary == d.id) tag.keyword = sent.getJSONObject(i).getString("keyword");
                }
                return new JSONObject();
            }
            case "DELETE tag/#": {
                a = auth(r, p[1]);
                Tag tag = tags.get(num(r.need("id"), -1));
                if (tag == null) throw new Fail(NOT_FOUND, "Tag does not exist");
                diary(String.valueOf(tag.diary), a, 1);
                tags.remove(tag.id);
                return new JSONObject();
            }
            case "POST sharing/invite_account/#": {
                a = auth(r, p[2]);
                d = diary(r.need("diary_id"), a, 0);
                JSONArray users = new JSONArray(r.need(r.need("invite_type") + "_users"));
                for (int i = 0; i < users.length(); i++) {
                    inv = new Invitation();
                    inv.id = nextId++;
                    inv.diary = d.id;
                    inv.email = users.getJSONObject(i).optString("email");
                    inv.permission = Math.max(1, Math.min(2, users.getJSONObject(i).optInt("permission", 2)));
                    inv.code = UUID.randomUUID().toString().substring(0, 8);
                    invitations.put(inv.id, inv);
                    mail(inv.email, a.email + " shares a diary with you: com.mivavan.diary://notes/invite?invite_code=" + inv.code);
                    list.put(new JSONObject().put("invitation_id", inv.id));
                }
                d.lastSync = tick();
                return new JSONObject().put("invitations", list);
            }
            case "POST sharing/enter_code/#":
            case "POST sharing/reject_code/#":
                a = auth(r, p[2]);
                inv = null;
                for (Invitation x : invitations.values()) if (x.state == 0 && x.code.equals(r.need("invite_code"))) inv = x;
                if (inv == null) throw new Fail(NOT_FOUND, "No such invitation");
                return answer(inv, a, p[1].equals("enter_code"));
            case "POST sharing/reply/#":
                a = auth(r, p[2]);
                inv = invitations.get(num(r.need("invitation_id"), -1));
                if (inv == null || inv.state != 0 || !a.email.equalsIgnoreCase(inv.email)) throw new Fail(NOT_FOUND, "No such invitation");
                answer(inv, a, r.need("state").equals("1"));
                return new JSONObject();
            case "DELETE sharing/delete/#":
                a = auth(r, p[2]);
                inv = invitations.get(num(r.need("invitation_id"), -1));
                if (inv == null) throw new Fail(NOT_FOUND, "No such invitation");
                diary(String.valueOf(inv.diary), a, 0).lastSync = tick();
                invitations.remove(inv.id);
                return new JSONObject();
            case "POST sharing/remove/#": {
                a = auth(r, p[2]);
                d = diary(r.need("diary_id"), a, 2);
                long friend = num(r.need("friend_id"), -1);
                if (friend == d.owner || (friend != a.id && d.owner != a.id)) throw new Fail(DENIED, "Not allowed");
                if (d.members.remove(friend) == null) throw new Fail(NOT_FOUND, "Not a member of this diary");
                d.lastSync = tick();
                return new JSONObject();
            }
            case "PUT sharing/change_invite_permission/#": {
                a = auth(r, p[2]);
                JSONArray sent = new JSONArray(r.need("data"));
                for (int i = 0; i < sent.length(); i++) {
                    inv = invitations.get(sent.getJSONObject(i).getLong("invitation_id"));
                    if (inv == null) throw new Fail(NOT_FOUND, "No such invitation");
                    diary(String.valueOf(inv.diary), a, 0);
                    inv.permission = Math.max(1, Math.min(2, sent.getJSONObject(i).getInt("permission")));
                }
                return new JSONObject();
            }
            case "POST sharing/change_share_permission/#": {
                d = diary(r.need("diary_id"), auth(r, p[2]), 0);
                JSONArray sent = new JSONArray(r.need("data"));
                for (int i = 0; i < sent.length(); i++) {
                    long member = sent.getJSONObject(i).getLong("shared_account_id");
                    if (member != d.owner && d.members.containsKey(member))
                        d.members.put(member, Math.max(1, Math.min(2, sent.getJSONObject(i).getInt("permission"))));
                }
                d.lastSync = tick();
                return new JSONObject();
            }
            case "POST email/forget_pin":
                // No PIN mail is ever sent: every call to this route gets DENIED.
                throw new Fail(DENIED, "This server does not mail PINs");
            default:
                throw new Fail(NOT_FOUND, "No such call: " + route);
        }
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    /** The account whose id is in the path, if the access token sent is one of its own. */
    Account auth(Req r, String accountId) throws Fail {
        Long id = tokens.get(r.get("access_token"));
        if (id == null || !String.valueOf(id).equals(accountId)) throw new Fail(BAD_LOGIN, "Invalid access token");
        return accounts.get(id);
    }

    /** A diary the account is a member of with at most the given permission number (0 owner, 1 write, 2 read). */
    Diary diary(String id, Account a, int permission) throws Fail {
        Diary d = diaries.get(num(id, -1));
        if (d == null || !d.members.containsKey(a.id)) throw new Fail(NOT_FOUND, "Diary does not exist");
        if (d.members.get(a.id) > permission) throw new Fail(DENIED, "Not allowed in this diary");
        return d;
    }

    Item item(Diary d, String id) throws Fail {
        Item it = items.get(num(id, -1));
        if (it == null || it.diary != d.id) throw new Fail(NOT_FOUND, "Item does not exist");
        return it;
    }

    Item save(Item it, Diary d, Req r) {
        for (String k : ITEM_FIELDS) if (r.get(k) != null) it.f.put(k, r.get(k));
        it.lastSync = d.lastSync = tick();
        if (!it.f.containsKey("created_time")) it.f.put("created_time", String.valueOf(it.lastSync));
        if (!it.f.containsKey("last_modified")) it.f.put("last_modified", it.f.get("created_time"));
        return it;
    }

    JSONObject answer(Invitation inv, Account a, boolean accept) throws JSONException {
        Diary d = diaries.get(inv.diary);
        inv.state = accept ? 1 : 2;
        inv.account = a.id;
        if (accept && !d.members.containsKey(a.id)) d.members.put(a.id, inv.permission);
        d.lastSync = tick();
        return accept ? json(d, a) : new JSONObject();
    }

    void device(Account a, Req r) {
        a.devices.put(r.get("device_id") == null ? "" : r.get("device_id"), r.get("gcm_id") == null ? "" : r.get("gcm_id"));
    }

    JSONObject user(Account u) throws JSONException {
        return new JSONObject().put("id", String.valueOf(u.id)).put("name", u.name).put("avatar", u.avatar).put("email", u.email);
    }

    /** A diary as its member {@code viewer} sees it: the other members and the open invitations are its users. */
    JSONObject json(Diary d, Account viewer) throws JSONException {
        JSONArray users = new JSONArray();
        for (Map.Entry<Long, Integer> e : d.members.entrySet())
            if (e.getKey() != viewer.id) users.put(user(accounts.get(e.getKey())).put("permission", e.getValue()).put("state", 1));
        for (Invitation i : invitations.values())
            if (i.diary == d.id && i.state != 1) users.put(new JSONObject().put("invitation_id", i.id).put("name", i.email).put("avatar", "")
                    .put("email", i.email).put("permission", i.permission).put("state", i.state));
        return new JSONObject().put("id", d.id).put("context", d.context).put("created_time", d.created).put("last_modified", d.modified)
                .put("last_sync", d.lastSync).put("permission", d.members.get(viewer.id)).put("users", users);
    }

    JSONObject json(Item it) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : ITEM_FIELDS) o.put(k, it.f.containsKey(k) ? it.f.get(k) : "");
        Account u = accounts.get(it.author);
        JSONArray t = new JSONArray();
        for (String id : o.getString("tag_server_ids").split(",")) {
            Tag tag = tags.get(num(id, -1));
            if (tag != null && tag.diary == it.diary) t.put(new JSONObject().put("keyword", tag.keyword).put("id", tag.id));
        }
        return o.put("id", it.id).put("last_sync", it.lastSync).put("author_id", String.valueOf(u.id)).put("author_name", u.name)
                .put("author_avatar", u.avatar).put("author_email", u.email).put("tags", t);
    }

    /** A time stamp that grows with each change, so "changed since" never misses one made in the same millisecond. */
    long tick() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    static long num(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /**
     * The mail is only printed and kept for getMail, not delivered. Each address keeps just its
     * last text, so a second mail to the same address, such as a new password after the activation
     * link, replaces the first one.
     */
    void mail(String to, String text) {
        mails.put(to.toLowerCase(), text);
        System.out.println("mail to " + to + ": " + text);
    }

    /** The last mail sent to this address. */
    public synchronized String getMail(String to) {
        return mails.get(to.toLowerCase());
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
