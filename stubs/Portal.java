// Stand-in for the account portal's server, for runs and tests on this machine only: the JSON API
// under /app/api/ (me, login, logout). Accounts, apps and login events come from a data file
// (stubs/portal.tsv, tab separated, columns as in COLUMNS); sessions live in memory.
// Run: java stubs/Portal.java <port> [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {
    static final Map<String, String> COLUMNS = Map.of("user", "uid password display_name phone email is_admin link_count last_login_at",
            "app", "uid name short desc color url", "event", "uid result method ip created_at");
    static final Map<String, List<Map<String, String>>> rows = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>(); // sid -> uid

    public static void main(String[] a) throws Exception {
        for (String kind : COLUMNS.keySet())
            rows.put(kind, new ArrayList<>());
        for (String line : Files.readAllLines(Path.of(a.length > 1 ? a[1] : "stubs/portal.tsv"))) {
            String[] f = line.split("\t", -1);
            if (!COLUMNS.containsKey(f[0]))
                continue;
            String[] keys = COLUMNS.get(f[0]).split(" ");
            Map<String, String> m = new HashMap<>();
            for (int i = 0; i < keys.length; i++)
                m.put(keys[i], f[i + 1]);
            rows.get(f[0]).add(m);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/app/api/", Portal::handle);
        s.start();
        System.out.println("stand-in portal on http://127.0.0.1:" + a[0]);
    }

    static synchronized void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher c = Pattern.compile("sid=([^;]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        String sid = c.find() ? c.group(1) : "";
        boolean post = x.getRequestMethod().equals("POST");
        int code = 200;
        String out;
        if (post && path.equals("/app/api/login")) {
            String id = field(body, "identifier");
            Map<String, String> u = null;
            for (Map<String, String> m : rows.get("user"))
                if (id.equals(m.get("uid")) || !id.isEmpty() && (id.equals(m.get("phone")) || id.equals(m.get("email"))))
                    u = m;
            if (u == null) {
                code = 404;
                out = error("账号不存在");
            } else {
                boolean ok = u.get("password").equals(field(body, "password"));
                String now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                rows.get("event").add(0, new HashMap<>(Map.of("uid", u.get("uid"), "result", ok ? "ok" : "fail", "method", "app",
                        "ip", x.getRemoteAddress().getAddress().getHostAddress(), "created_at", now)));
                if (ok) {
                    sid = UUID.randomUUID().toString();
                    sessions.put(sid, u.get("uid"));
                    x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
                    u.put("last_login_at", now);
                    out = payload(u);
                } else {
                    code = 401;
                    out = error("密码错误");
                }
            }
        } else if (path.equals("/app/api/me")) {
            out = error("未登录或会话已过期");
            code = 401;
            for (Map<String, String> m : rows.get("user"))
                if (m.get("uid").equals(sessions.get(sid))) {
                    out = payload(m);
                    code = 200;
                }
        } else if (post && path.equals("/app/api/logout")) {
            sessions.remove(sid);
            out = "{\"ok\":true}";
        } else {
            code = 404;
            out = error("no such call");
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    // {user, apps, events}: the user's own apps, and events newest first
    static String payload(Map<String, String> u) {
        List<Map<String, String>> events = new ArrayList<>(list("event", u.get("uid")));
        events.sort((p, q) -> q.get("created_at").compareTo(p.get("created_at")));
        return "{\"user\":" + object(u, "uid", "display_name", "phone", "email", "is_admin", "link_count", "last_login_at")
                + ",\"apps\":" + array(list("app", u.get("uid")), "name", "short", "desc", "color", "url")
                + ",\"events\":" + array(events, "result", "method", "ip", "created_at") + "}";
    }

    static List<Map<String, String>> list(String kind, String uid) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : rows.get(kind))
            if (m.get("uid").equals(uid))
                l.add(m);
        return l;
    }

    static String array(List<Map<String, String>> l, String... keys) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Map<String, String> m : l)
            j.add(object(m, keys));
        return j.toString();
    }

    // is_admin and link_count are written bare; an empty field becomes null
    static String object(Map<String, String> m, String... keys) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (String k : keys) {
            String v = m.get(k);
            j.add(q(k) + ":" + (v.isEmpty() ? "null" : k.equals("is_admin") || k.equals("link_count") ? v : q(v)));
        }
        return j.toString();
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String error(String message) {
        return "{\"error\":" + q(message) + "}";
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }
}
