/*
 * The account portal's JSON API: requests on their own thread, answers on the main thread (2xx to
 * ok, else fail with the server's "error"); the session cookie "sid" kept in prefs "jigong".
 */
package asia.jigong.id;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each request on a new thread and hands the outcome back on the main looper, calling
 * exactly one of ok or fail on the given Cb. Every call reads prefs on that worker thread, so init
 * must run first. Without it the read throws, the catch turns that into the network error text,
 * and every call fails. The sid from a response is saved for the next request, so login and later
 * calls share one session through the prefs alone.
 */
public class Api {

    /**
     * fail also gets the parsed body, which is an empty object when the response was empty, was
     * not a JSON object, or the request threw.
     */
    public interface Cb {
        void ok(JSONObject d);

        void fail(String error, JSONObject d);
    }

    private static SharedPreferences prefs;

    public static void init(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("jigong", Context.MODE_PRIVATE);
    }

    public static void get(String path, Cb cb) {
        call("GET", path, null, cb);
    }

    public static void post(String path, JSONObject body, Cb cb) {
        call("POST", path, body, cb);
    }

    private static void call(final String method, final String path, final JSONObject body, final Cb cb) {
        // The Handler is bound to the main looper rather than the caller's looper, so callbacks
        // run on the main thread even when call is made from a background thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                JSONObject d = new JSONObject();
                String error;
                try {
                    // 服务器地址是设置项：系统属性 jigong.api 指向本机的替身服务器
                    String base = System.getProperty("jigong.api", "https://id.portal.example");
                    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
                    c.setRequestMethod(method);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    // An empty string means no stored session, so the Cookie header is left off
                    // instead of being sent as "sid=".
                    String sid = prefs.getString("sid", "");
                    if (sid.length() > 0)
                        c.setRequestProperty("Cookie", "sid=" + sid);
                    if (body != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream o = c.getOutputStream();
                        o.write(body.toString().getBytes("UTF-8"));
                        o.close();
                    }
                    // For a 4xx or 5xx status, getResponseCode returns the code instead of
                    // throwing, so the body that carries the error can still be read below.
                    int code = c.getResponseCode();
                    String cookie = c.getHeaderField("Set-Cookie");
                    // A new sid is stored whatever the status is. For example, "sid=abc; Path=/;
                    // HttpOnly" saves "abc", because the attributes after the first ";" are
                    // dropped.
                    if (cookie != null && cookie.startsWith("sid="))
                        prefs.edit().putString("sid", cookie.substring(4).split(";")[0]).apply();
                    // Status 3xx also reads the normal stream. getErrorStream can give null, and
                    // that case is replaced with an empty stream below.
                    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                    // The "\A" delimiter makes the whole stream one token. An empty stream has no
                    // token, so text becomes "".
                    Scanner s = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8")
                            .useDelimiter("\\A");
                    String text = s.hasNext() ? s.next().trim() : "";
                    // A body that does not start with "{" leaves d empty. A body that starts with
                    // "{" but is malformed throws, and lands in the catch as a network error.
                    if (text.startsWith("{"))
                        d = new JSONObject(text);
                    error = opt(d, "error");
                    // Any 200 to 299 status counts as success, even when the body has an "error"
                    // field. For other codes with no "error" text, a 502 becomes "请求失败（502）".
                    if (code / 100 == 2)
                        error = null;
                    else if (error.length() == 0)
                        error = "请求失败（" + code + "）";
                } catch (Exception e) {
                    // This covers connect timeouts (10 s), read timeouts (15 s), refused
                    // connections, bad JSON and a missing init.
                    error = "网络错误，请稍后重试";
                }
                final JSONObject fd = d;
                final String fe = error;
                main.post(new Runnable() {
                    public void run() {
                        if (fe == null)
                            cb.ok(fd);
                        else
                            cb.fail(fe, fd);
                    }
                });
            }
        }).start();
    }

    /**
     * Swallows JSONException so callers can build request bodies inline. A put that JSONObject
     * rejects, such as a NaN double, leaves the object unchanged.
     */
    public static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
        }
    }

    // 缺失或 null 时给 ""
    public static String opt(JSONObject o, String k) {
        // Values that are not strings are coerced, so a number 10001 comes back as "10001" and
        // true as "true".
        return o == null || o.isNull(k) ? "" : o.optString(k);
    }

    // 对象原样返回，数组取第一个对象，其余给空对象，从不为 null
    public static JSONObject firstObject(JSONObject o, String k) {
        Object v = o == null ? null : o.opt(k);
        // An empty array gives null from optJSONObject(0), which then falls through to a new empty
        // object.
        if (v instanceof JSONArray)
            v = ((JSONArray) v).optJSONObject(0);
        return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    }
}
