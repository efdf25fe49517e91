/*
 * Drives MainActivity and WebActivity through their views with Robolectric, against the local
 * portal server that Launcher.startServer runs in a separate process, which listens on a port the
 * tests find through the system property jigong.api. Answers from Api arrive on the main looper,
 * so helpers wait with Launcher.until instead of sleeping. Tests share the "jigong" prefs, the
 * server's in-memory sessions and events, and jigong.api itself. Two tests point that property at
 * a dead port and restore it in finally so later tests still reach the server. Expected names,
 * apps and events come from the server's data file.
 */
package asia.jigong.id;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Each test runs the app against the stand-in server of stubs/ (Launcher.startServer).
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @BeforeClass
    public static void server() throws Exception {
        // startServer sets jigong.api itself, so a second start in the same JVM is skipped and the
        // running server is reused.
        if (System.getProperty("jigong.api") == null)
            Launcher.startServer();
    }

    // MainActivity as the app starts, after its session check has answered
    static MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this always idles the looper for the full 800 ms, giving
        // the session check time to answer.
        Launcher.until(800, () -> false);
        return a;
    }

    static void submit(MainActivity a, String id, String pwd) throws Exception {
        ((TextView) a.findViewById(R.id.etId)).setText(id);
        ((TextView) a.findViewById(R.id.etPwd)).setText(pwd);
        a.findViewById(R.id.btnLogin).performClick();
        // Waits up to 10 s. A missing button means the login form was replaced, and an enabled one
        // means the request answered with an error.
        Launcher.until(10000, () -> a.findViewById(R.id.btnLogin) == null || a.findViewById(R.id.btnLogin).isEnabled());
    }

    // Logs in from a fresh start with no stored session
    static MainActivity login(String id, String pwd) throws Exception {
        // commit is synchronous, so the sid is gone before MainActivity reads the prefs during
        // setup.
        prefs().edit().remove("sid").commit();
        MainActivity a = start();
        submit(a, id, pwd);
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String kv(Activity a, int row) {
        // row is a container view whose child with id v holds the value text.
        return text(a.findViewById(row), R.id.v);
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown is false when the view or any ancestor is not visible, so views on hidden tabs
        // count as not shown.
        return v != null && v.isShown();
    }

    static Intent open(Activity a, View v) {
        v.performClick();
        // Returns the next intent recorded by Robolectric, or null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jigong", Context.MODE_PRIVATE);
    }

    @Test
    public void startStaysOnLoginWhenSessionRefused() throws Exception {
        // The server knows no session "gone", so /app/api/me answers 401 and the login form must
        // remain.
        prefs().edit().putString("sid", "gone").commit();
        MainActivity a = start();
        assertTrue(shown(a, R.id.btnLogin));
    }

    @Test
    public void storedSessionRestoresHome() throws Exception {
        login("10001", "admin123");
        MainActivity b = start();
        assertEquals("林管理", text(b, R.id.tvName));
    }

    @Test
    public void emptyFieldsShowErrorWithoutRequest() throws Exception {
        MainActivity a = start();
        ((TextView) a.findViewById(R.id.etId)).setText("10001");
        // With the password empty, the message must appear at once, with no looper idling and no
        // request, and the button stays enabled.
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入账号和密码", text(a, R.id.err));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void loginRefusedThenAccepted() throws Exception {
        MainActivity a = start();
        ((TextView) a.findViewById(R.id.etId)).setText("10001");
        ((TextView) a.findViewById(R.id.etPwd)).setText("wrong");
        a.findViewById(R.id.btnLogin).performClick();
        // Checked right after the click, before the looper runs, so this sees the in-flight state.
        assertEquals("登录中…", text(a, R.id.btnLogin));
        assertFalse(a.findViewById(R.id.btnLogin).isEnabled());
        Launcher.until(10000, () -> a.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("密码错误", text(a, R.id.err));
        assertEquals("登 录", text(a, R.id.btnLogin));
        // The server sends Set-Cookie only on a correct password, so a refused login leaves no
        // sid.
        assertNull(prefs().getString("sid", null));

        String api = System.getProperty("jigong.api");
        // Nothing listens on port 9 of the loopback address, so the connection fails and Api
        // reports its network error text.
        System.setProperty("jigong.api", "http://127.0.0.1:9");
        try {
            submit(a, "10001", "admin123");
        } finally {
            System.setProperty("jigong.api", api);
        }
        assertEquals("网络错误，请稍后重试", text(a, R.id.err));

        // Identifiers are tried as uid, then phone or email, so the same account logs in here by
        // email.
        submit(a, "admin@jigong.example", "admin123");
        assertNotNull(prefs().getString("sid", null));
        assertTrue(shown(a, R.id.nav));
    }

    @Test
    public void homeShowsAdminAccount() throws Exception {
        MainActivity h = login("13800138000", "admin123");
        assertEquals("林", text(h, R.id.avatar));
        assertEquals("UID 10001 · admin@jigong.example", text(h, R.id.tvUid));
        assertEquals(View.VISIBLE, h.findViewById(R.id.tvAdmin).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.quickAdmin).getVisibility());
        assertEquals("6", text(h, R.id.statApps));
        // This login just set last_login_at to the current time, so it reads "刚刚".
        assertEquals("刚刚", text(h, R.id.statLogin));
        assertEquals(4, ((ViewGroup) h.findViewById(R.id.homeApps)).getChildCount());
        ViewGroup ev = (ViewGroup) h.findViewById(R.id.homeEvents);
        // The server prepends an event for each login and keeps events across tests, so the newest
        // event is this login and the fixed data-file events are counted from the end.
        assertEquals("登录成功 · App", text(ev.getChildAt(0), R.id.t1));
        assertEquals("刚刚", text(ev.getChildAt(0), R.id.when));
        int n = ev.getChildCount();
        assertEquals("登录失败 · 密码", text(ev.getChildAt(n - 3), R.id.t1));
        assertEquals("已被拦截 · sms", text(ev.getChildAt(n - 2), R.id.t1));
        assertEquals("待验证 · App", text(ev.getChildAt(n - 1), R.id.t1));
        assertEquals("10/20", text(ev.getChildAt(n - 1), R.id.when));
    }

    @Test
    public void ordinaryAccountsFallBack() throws Exception {
        MainActivity a = login("10002", "user123");
        // Asserted fallbacks: an account without a display name shows "UID" plus its uid with
        // avatar "U", and a phone-only account shows its phone with the phone's first character as
        // avatar.
        assertEquals("UID 10002", text(a, R.id.tvName));
        assertEquals("U", text(a, R.id.avatar));
        assertEquals(View.GONE, a.findViewById(R.id.quickAdmin).getVisibility());
        assertEquals("暂无接入应用", ((TextView) ((ViewGroup) a.findViewById(R.id.homeApps)).getChildAt(0)).getText());
        a.findViewById(R.id.tabMine).performClick();
        assertEquals("—", kv(a, R.id.rowName));
        assertEquals("未绑定", kv(a, R.id.rowPhone));
        assertEquals("普通账号", kv(a, R.id.rowRole));
        assertFalse(shown(a, R.id.linkAdmin));

        MainActivity b = login("13900139000", "user123");
        assertEquals("13900139000", text(b, R.id.tvName));
        assertEquals("1", text(b, R.id.avatar));
    }

    @Test
    public void tabsShowTheirScreenAndColours() throws Exception {
        MainActivity a = login("10001", "admin123");
        int[][] tabs = {{R.id.tabHome, R.id.labelHome, R.id.homeApps}, {R.id.tabApps, R.id.labelApps, R.id.appList},
                {R.id.tabMine, R.id.labelMine, R.id.rowRole}};
        // Clicking in the order apps, mine, home makes every click change tabs. other == tab
        // compares array identity, which works because the rows are the same objects as in tabs.
        for (int[] tab : new int[][] {tabs[1], tabs[2], tabs[0]}) {
            a.findViewById(tab[0]).performClick();
            assertTrue(shown(a, tab[2]));
            // The selected tab's label is expected in 0xFF1677FF and every other label in
            // 0xFF9AA4B6.
            for (int[] other : tabs)
                assertEquals(other == tab ? 0xFF1677FF : 0xFF9AA4B6, ((TextView) a.findViewById(other[1])).getCurrentTextColor());
        }
    }

    @Test
    public void appsTabRowsOpenTheirPage() throws Exception {
        MainActivity a = login("10001", "admin123");
        a.findViewById(R.id.tabApps).performClick();
        ViewGroup list = (ViewGroup) a.findViewById(R.id.appList);
        assertEquals(6, list.getChildCount());
        // Each expected colour is the fill of the GradientDrawable behind a row's ico view, in row
        // order.
        int[] chips = {0xFF1677FF, 0xFF16A34A, 0xFFF59E0B, 0xFF0B1F44, 0xFF1677FF, 0xFF1677FF};
        for (int i = 0; i < chips.length; i++)
            assertEquals(chips[i], ((GradientDrawable) list.getChildAt(i).findViewById(R.id.ico).getBackground()).getColor().getDefaultColor());
        // Row index 1 is the second app. Its click must start WebActivity with that app's url and
        // name as extras.
        Intent it = open(a, list.getChildAt(1));
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("https://wiki.jigong.example/", it.getStringExtra("url"));
        assertEquals("知识库", it.getStringExtra("title"));
    }

    @Test
    public void mineTabShowsRowsAndLinks() throws Exception {
        MainActivity a = login("10001", "admin123");
        a.findViewById(R.id.tabMine).performClick();
        assertEquals("林管理", kv(a, R.id.rowName));
        assertEquals("管理员", kv(a, R.id.rowRole));
        assertEquals("https://id.portal.example/account/profile", open(a, a.findViewById(R.id.linkProfile)).getStringExtra("url"));
    }

    @Test
    public void homeShortcutsOpenPortalPages() throws Exception {
        MainActivity a = login("10001", "admin123");
        // The expected prefix is Api's default base, not the jigong.api value the tests set, so
        // page links do not follow the API server.
        String[] paths = {"/account/apps", "/account/security", "/account/sessions", "/admin", "/account/sessions"};
        int[] links = {R.id.quickGrant, R.id.quickSecurity, R.id.quickSessions, R.id.quickAdmin, R.id.linkSessions};
        for (int i = 0; i < links.length; i++)
            assertEquals("https://id.portal.example" + paths[i], open(a, a.findViewById(links[i])).getStringExtra("url"));
        // This link switches to the apps tab inside MainActivity instead of starting an activity.
        a.findViewById(R.id.linkAllApps).performClick();
        assertTrue(shown(a, R.id.appList));
        assertEquals(0xFF1677FF, ((TextView) a.findViewById(R.id.labelApps)).getCurrentTextColor());
    }

    @Test
    public void logoutReturnsToLoginAndDropsEverything() throws Exception {
        MainActivity a = login("10001", "admin123");
        a.findViewById(R.id.tabMine).performClick();
        a.findViewById(R.id.btnLogout).performClick();
        Launcher.until(10000, () -> shown(a, R.id.btnLogin));
        assertFalse(shown(a, R.id.nav));
        assertNull(prefs().getString("sid", null));
        submit(a, "10002", "user123");
        assertEquals("UID 10002", text(a, R.id.tvName));

        a.findViewById(R.id.tabMine).performClick();
        String api = System.getProperty("jigong.api");
        // Logout with the server unreachable must still return to the login form and drop the sid.
        System.setProperty("jigong.api", "http://127.0.0.1:9");
        try {
            a.findViewById(R.id.btnLogout).performClick();
            Launcher.until(10000, () -> shown(a, R.id.btnLogin));
        } finally {
            System.setProperty("jigong.api", api);
        }
        assertTrue(shown(a, R.id.btnLogin));
        assertNull(prefs().getString("sid", null));
    }

    @Test
    public void webActivityLoadsUrlWithTitleAndProgress() {
        String url = "https://id.portal.example/admin";
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("title", "管理后台");
        // setup runs create, start and resume, so loadUrl has already been called.
        WebActivity w = Robolectric.buildActivity(WebActivity.class, it).setup().get();
        WebView web = (WebView) w.findViewById(R.id.web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("管理后台", text(w, R.id.title));
        // The client's callbacks are called by hand, because Robolectric's WebView does not
        // actually load pages.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, w.findViewById(R.id.progress).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, w.findViewById(R.id.progress).getVisibility());
        w.findViewById(R.id.back).performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void agoCountsFromBeijingTime() throws Exception {
        MainActivity a = start();
        // ago is private and is reached by reflection on an activity that has already started.
        Method ago = MainActivity.class.getDeclaredMethod("ago", String.class);
        ago.setAccessible(true);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamps are formatted in Asia/Shanghai time, the same pattern and zone the server
        // uses for created_at.
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        long now = System.currentTimeMillis();
        assertEquals("—", ago.invoke(a, "not a time at all!!"));
        // 301000 ms is 5 min 1 s, and the extra second keeps the age above the boundary. Likewise
        // 3 h plus 1 s and 2 days plus 1 s below.
        assertEquals("5 分钟前", ago.invoke(a, f.format(new Date(now - 301000))));
        assertEquals("3 小时前", ago.invoke(a, f.format(new Date(now - 3 * 3600000 - 1000))));
        // The trailing ".5" checks that text after the seconds still parses.
        assertEquals("2 天前", ago.invoke(a, f.format(new Date(now - 2 * 86400000 - 1000)) + ".5"));
        // A timestamp that is not shown as a relative age is expected as month/day without leading
        // zeros.
        assertEquals("12/1", ago.invoke(a, "2026-12-01 09:30:00"));
    }
}
