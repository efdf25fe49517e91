/*
 * Runs the account app's native shell: a login screen plus three tabs (home, apps, mine), all
 * swapped in and out of one FrameLayout. At startup it shows the login screen and asks the server
 * for the current session; either that check or a successful login stores the returned user, apps
 * and events, then opens the home tab. Each tab screen is inflated once and cached, and it is
 * refilled from those three shared fields every time it is shown. Account-setting shortcuts and
 * app rows hand a URL to WebActivity instead of being handled natively. Logout clears the shared
 * data and cached screens, then returns to login.
 */
package asia.jigong.id;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// 原生外壳：登录 / 首页 / 应用 / 我的。
// 数据来自 Api；授权 / 安全设置 / 会话等账号配置入口深链到网页。
public class MainActivity extends Activity implements View.OnClickListener {

    // Tab 索引
    private static final int TAB_HOME = 0, TAB_APPS = 1, TAB_MINE = 2;

    /**
     * The single host for every screen; showLogin and showTab empty it before adding exactly one
     * screen view.
     */
    private FrameLayout content;

    // 各屏按需 inflate 并缓存
    private View screenLogin, screenHome, screenApps, screenMine;

    /**
     * The bottom tab bar is hidden on the login screen and shown on every tab screen.
     */
    private LinearLayout nav, tabHome, tabApps, tabMine;
    private ImageView iconHome, iconApps, iconMine;
    private TextView labelHome, labelApps, labelMine;

    /**
     * Opaque ARGB colours for the selected and unselected tab; C_ACTIVE also serves as the
     * fallback colour for app chips.
     */
    private static final int C_ACTIVE = 0xFF1677FF;
    private static final int C_IDLE = 0xFF9AA4B6;

    // 应用数据
    private JSONObject user = new JSONObject();
    /**
     * Both arrays start empty and applyPayload never leaves them null, so the fill methods can
     * call length() without checks.
     */
    private JSONArray apps = new JSONArray();
    private JSONArray events = new JSONArray();

    /**
     * The view lookups must finish before showLogin, because showLogin and showTab immediately use
     * nav and content.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        // Api is initialised before its first request, which restoreSession makes a few lines
        // below.
        Api.init(this);

        content = findViewById(R.id.content);
        nav = findViewById(R.id.nav);
        tabHome = findViewById(R.id.tabHome);
        tabApps = findViewById(R.id.tabApps);
        tabMine = findViewById(R.id.tabMine);
        iconHome = findViewById(R.id.iconHome);
        iconApps = findViewById(R.id.iconApps);
        iconMine = findViewById(R.id.iconMine);
        labelHome = findViewById(R.id.labelHome);
        labelApps = findViewById(R.id.labelApps);
        labelMine = findViewById(R.id.labelMine);

        tabHome.setOnClickListener(this);
        tabApps.setOnClickListener(this);
        tabMine.setOnClickListener(this);

        // 先显示登录页，再静默尝试复用会话
        showLogin();
        // The login screen is already in place, so a failed session check leaves the user on it; a
        // successful one replaces it with the home tab.
        restoreSession();
    }

    // ==================== 会话恢复 ====================

    private void restoreSession() {
        // On success the payload carries the same user, apps and events shape as the login
        // response, so both paths go through applyPayload.
        Api.get("/app/api/me", new Api.Cb() {
            public void ok(JSONObject d) {
                applyPayload(d);
                showTab(TAB_HOME);
            }

            public void fail(String error, JSONObject d) {
                // 未登录 / 会话过期 → 停在登录页
                showLogin();
            }
        });
    }

    /**
     * Replaces all three data fields at once; a missing apps or events array becomes an empty one,
     * so tabs show their empty-state row instead of failing.
     */
    private void applyPayload(JSONObject d) {
        user = Api.firstObject(d, "user");
        apps = d.optJSONArray("apps");
        if (apps == null)
            apps = new JSONArray();
        events = d.optJSONArray("events");
        if (events == null)
            events = new JSONArray();
    }

    // ==================== 屏幕切换 ====================

    private void showLogin() {
        // The login view is cached and never reset, so bindLogin runs again on each visit and
        // simply replaces the button's listener.
        nav.setVisibility(View.GONE);
        screenLogin = inflate(R.layout.screen_login, screenLogin);
        content.removeAllViews();
        content.addView(screenLogin);
        bindLogin();
    }

    /**
     * Any tab value other than TAB_APPS or TAB_MINE shows the home screen. The chosen screen is
     * refilled on every switch, so it reflects the latest data.
     */
    private void showTab(int tab) {
        nav.setVisibility(View.VISIBLE);
        View v;
        if (tab == TAB_APPS) {
            screenApps = inflate(R.layout.screen_apps, screenApps);
            fillApps();
            v = screenApps;
        } else if (tab == TAB_MINE) {
            screenMine = inflate(R.layout.screen_mine, screenMine);
            fillMine();
            v = screenMine;
        } else {
            screenHome = inflate(R.layout.screen_home, screenHome);
            fillHome();
            v = screenHome;
        }
        content.removeAllViews();
        content.addView(v);
        setTabColors(tab);
    }

    /**
     * Inflates with content as the parent for layout parameters but without attaching it, because
     * the callers add the view to content themselves.
     */
    private View inflate(int layout, View cached) {
        return cached != null ? cached : LayoutInflater.from(this).inflate(layout, content, false);
    }

    /**
     * Exactly one of the three tabs gets C_ACTIVE when the value is one of the TAB constants; any
     * other value leaves all three idle.
     */
    private void setTabColors(int tab) {
        int homeColor = tab == TAB_HOME ? C_ACTIVE : C_IDLE;
        int appsColor = tab == TAB_APPS ? C_ACTIVE : C_IDLE;
        int mineColor = tab == TAB_MINE ? C_ACTIVE : C_IDLE;
        iconHome.setColorFilter(homeColor);
        labelHome.setTextColor(homeColor);
        iconApps.setColorFilter(appsColor);
        labelApps.setTextColor(appsColor);
        iconMine.setColorFilter(mineColor);
        labelMine.setTextColor(mineColor);
    }

    /**
     * Only the three tab containers register this listener, so any other view id is ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tabHome)
            showTab(TAB_HOME);
        else if (id == R.id.tabApps)
            showTab(TAB_APPS);
        else if (id == R.id.tabMine)
            showTab(TAB_MINE);
    }

    // ==================== 登录 ====================

    private void bindLogin() {
        // The fields are final because the click listener and the request callbacks below capture
        // them.
        final EditText etId = screenLogin.findViewById(R.id.etId);
        final EditText etPwd = screenLogin.findViewById(R.id.etPwd);
        final CheckBox cb = screenLogin.findViewById(R.id.cbRemember);
        final TextView err = screenLogin.findViewById(R.id.err);
        final Button btn = screenLogin.findViewById(R.id.btnLogin);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Only the account is trimmed; the password is sent exactly as typed, and either
                // one being empty stops the request before any network call.
                String id = etId.getText().toString().trim();
                String pwd = etPwd.getText().toString();
                if (id.length() == 0 || pwd.length() == 0) {
                    err.setText("请输入账号和密码");
                    err.setVisibility(View.VISIBLE);
                    return;
                }
                err.setVisibility(View.GONE);
                // The button stays disabled until one of the callbacks re-enables it, which blocks
                // duplicate submissions while the request is pending.
                v.setEnabled(false);
                ((Button) v).setText("登录中…");

                JSONObject body = new JSONObject();
                Api.put(body, "identifier", id);
                Api.put(body, "password", pwd);
                Api.put(body, "remember", cb.isChecked());

                Api.post("/app/api/login", body, new Api.Cb() {
                    public void ok(JSONObject d) {
                        // The button is looked up again through screenLogin, which is the same
                        // cached view, before its label is restored.
                        Button b2 = screenLogin.findViewById(R.id.btnLogin);
                        b2.setEnabled(true);
                        b2.setText("登 录");
                        // The password is cleared only after a successful login; on failure it
                        // stays so the user can retry.
                        etPwd.setText("");
                        applyPayload(d);
                        showTab(TAB_HOME);
                    }

                    public void fail(String e, JSONObject d) {
                        Button b2 = screenLogin.findViewById(R.id.btnLogin);
                        b2.setEnabled(true);
                        b2.setText("登 录");
                        TextView t = screenLogin.findViewById(R.id.err);
                        t.setText(e);
                        t.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    // ==================== 首页 ====================

    private void fillHome() {
        // Called each time the home tab is shown, so every listener is set again (replacing the
        // old one) and both lists are rebuilt.
        TextView tvName = screenHome.findViewById(R.id.tvName);
        TextView tvUid = screenHome.findViewById(R.id.tvUid);
        TextView avatar = screenHome.findViewById(R.id.avatar);
        TextView tvAdmin = screenHome.findViewById(R.id.tvAdmin);

        // The display name falls back to phone, then to "UID " plus the uid. The last fallback is
        // never empty, so the substring below always has a first character.
        String name = Api.opt(user, "display_name");
        if (name.length() == 0)
            name = Api.opt(user, "phone");
        if (name.length() == 0)
            name = "UID " + Api.opt(user, "uid");
        tvName.setText(name);
        avatar.setText(name.substring(0, 1).toUpperCase());

        String email = Api.opt(user, "email");
        tvUid.setText("UID " + Api.opt(user, "uid") + (email.length() > 0 ? " · " + email : ""));

        boolean isAdmin = user.optBoolean("is_admin", false);
        tvAdmin.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        screenHome.findViewById(R.id.quickAdmin).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        ((TextView) screenHome.findViewById(R.id.statApps)).setText(String.valueOf(apps.length()));
        ((TextView) screenHome.findViewById(R.id.statLinks)).setText(String.valueOf(user.optInt("link_count", 0)));
        ((TextView) screenHome.findViewById(R.id.statLogin)).setText(ago(Api.opt(user, "last_login_at")));

        // 快捷入口 → 网页端账号工具
        screenHome.findViewById(R.id.quickGrant).setOnClickListener(go("/account/apps"));
        screenHome.findViewById(R.id.quickSecurity).setOnClickListener(go("/account/security"));
        screenHome.findViewById(R.id.quickSessions).setOnClickListener(go("/account/sessions"));
        screenHome.findViewById(R.id.quickAdmin).setOnClickListener(go("/admin"));
        screenHome.findViewById(R.id.linkAllApps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                showTab(TAB_APPS);
            }
        });
        screenHome.findViewById(R.id.linkSessions).setOnClickListener(go("/account/sessions"));

        // 应用（最多前 4 个）
        LinearLayout appsBox = screenHome.findViewById(R.id.homeApps);
        // The screen is cached, so old rows must be removed or they would pile up on each visit.
        appsBox.removeAllViews();
        // Only the first four apps appear here; for example, 7 apps give n = 4, while the apps tab
        // lists all 7.
        int n = Math.min(apps.length(), 4);
        for (int i = 0; i < n; i++)
            appsBox.addView(appRow(apps.optJSONObject(i)));
        if (n == 0)
            appsBox.addView(emptyRow("暂无接入应用"));

        // 最近登录事件
        LinearLayout evBox = screenHome.findViewById(R.id.homeEvents);
        evBox.removeAllViews();
        for (int i = 0; i < events.length(); i++)
            evBox.addView(eventRow(events.optJSONObject(i)));
        if (events.length() == 0)
            evBox.addView(emptyRow("暂无登录记录"));
    }

    // ==================== 应用（接入应用列表） ====================

    private void fillApps() {
        // Lists every app with no limit, rebuilding from scratch each time because the screen is
        // cached.
        LinearLayout list = screenApps.findViewById(R.id.appList);
        list.removeAllViews();
        for (int i = 0; i < apps.length(); i++)
            list.addView(appRow(apps.optJSONObject(i)));
        if (apps.length() == 0)
            list.addView(emptyRow("暂无接入应用"));
    }

    // 应用行：left chip + 名称/描述，点击深链到该应用
    private View appRow(final JSONObject app) {
        // Each row is a fresh view that appRow's caller adds to its own container.
        View row = LayoutInflater.from(this).inflate(R.layout.item_app, null, false);
        TextView ico = row.findViewById(R.id.ico);
        TextView name = row.findViewById(R.id.name);
        TextView desc = row.findViewById(R.id.desc);

        ico.setText(Api.opt(app, "short"));
        name.setText(Api.opt(app, "name"));
        desc.setText(Api.opt(app, "desc"));

        // chip 换成 app 品牌色
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        // A missing or malformed colour string makes parseColor throw, and the chip then uses
        // C_ACTIVE instead.
        try {
            bg.setColor(Color.parseColor(Api.opt(app, "color")));
        } catch (Exception e) {
            bg.setColor(C_ACTIVE);
        }
        ico.setBackground(bg);

        // Tapping passes the app's url and name to openWeb, which does nothing when the url is
        // empty.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View x) {
                openWeb(Api.opt(app, "url"), Api.opt(app, "name"));
            }
        });
        return row;
    }

    /**
     * Builds one history row: the dot colour and label come from result, and the time comes from
     * ago.
     */
    private View eventRow(JSONObject ev) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_event, null, false);
        TextView dot = row.findViewById(R.id.dot);
        TextView t1 = row.findViewById(R.id.t1);
        TextView t2 = row.findViewById(R.id.t2);
        TextView when = row.findViewById(R.id.when);

        String result = Api.opt(ev, "result");
        int color;
        String label;
        // Any result other than ok, fail or blocked, including a missing one, is shown as the
        // amber pending state.
        if ("ok".equals(result)) {
            color = 0xFF16A34A;
            label = "登录成功";
        } else if ("fail".equals(result)) {
            color = 0xFFE5484D;
            label = "登录失败";
        } else if ("blocked".equals(result)) {
            color = 0xFFE5484D;
            label = "已被拦截";
        } else {
            color = 0xFFF59E0B;
            label = "待验证";
        }
        dot.setTextColor(color);
        String method = Api.opt(ev, "method");
        // A method of "app" shows as App, an empty one shows as password, and any other value is
        // shown as-is; for example, result "ok" with no method gives "登录成功 · 密码".
        t1.setText(label + " · " + ("app".equals(method) ? "App" : (method.length() == 0 ? "密码" : method)));
        t2.setText(Api.opt(ev, "ip"));
        when.setText(ago(Api.opt(ev, "created_at")));
        return row;
    }

    /**
     * Used in place of a list when it has no items, so a section never appears blank.
     */
    private View emptyRow(String msg) {
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextColor(0xFF8D97AA);
        t.setTextSize(12.5f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(26), 0, dp(26));
        return t;
    }

    // ==================== 我的 ====================

    private void fillMine() {
        // Each row is a reusable key/value view; setKv fills the label and the value shown in it.
        setKv(R.id.rowName, "账号", Api.opt(user, "display_name"));
        setKv(R.id.rowUid, "UID", Api.opt(user, "uid"));
        String phone = Api.opt(user, "phone");
        String email = Api.opt(user, "email");
        setKv(R.id.rowPhone, "手机", phone.length() == 0 ? "未绑定" : phone);
        setKv(R.id.rowEmail, "邮箱", email.length() == 0 ? "未绑定" : email);
        boolean isAdmin = user.optBoolean("is_admin", false);
        setKv(R.id.rowRole, "身份", isAdmin ? "管理员" : "普通账号");

        // 仅管理员显示管理后台入口
        screenMine.findViewById(R.id.linkAdmin).setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        screenMine.findViewById(R.id.linkProfile).setOnClickListener(go("/account/profile"));
        screenMine.findViewById(R.id.linkSecurity).setOnClickListener(go("/account/security"));
        screenMine.findViewById(R.id.linkGrant).setOnClickListener(go("/account/apps"));
        screenMine.findViewById(R.id.linkAdmin).setOnClickListener(go("/admin"));

        screenMine.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled so logout is requested only once; both callbacks then
                // leave this screen.
                v.setEnabled(false);
                Api.post("/app/api/logout", new JSONObject(), new Api.Cb() {
                    public void ok(JSONObject d) {
                        doLogoutLocal();
                    }

                    // On failure the local session is cleared all the same before returning to login.
                    public void fail(String e, JSONObject d) {
                        doLogoutLocal();
                    }
                });
            }
        });
    }

    // 清本地会话痕迹 → 回登录页
    private void doLogoutLocal() {
        // Emptying all data and dropping the cached screens forces the next login to inflate fresh
        // screens, with no leftovers from the previous account.
        user = new JSONObject();
        apps = new JSONArray();
        events = new JSONArray();
        // Removes only the stored "sid" key from the app's private "jigong" preferences.
        getSharedPreferences("jigong", MODE_PRIVATE).edit().remove("sid").apply();
        // 顺带清掉网页工具可能留下的会话 cookie
        CookieManager.getInstance().removeAllCookies(null);
        // Setting the screens to null makes inflate create new views after the next login.
        screenHome = null;
        screenApps = null;
        screenMine = null;
        showLogin();
    }

    /**
     * Returns quietly if the layout has no row with this id; an empty value is shown as a dash.
     */
    private void setKv(int rowId, String k, String v) {
        View row = screenMine.findViewById(rowId);
        if (row == null)
            return;
        TextView tk = row.findViewById(R.id.k);
        TextView tv = row.findViewById(R.id.v);
        tk.setText(k);
        tv.setText(TextUtils.isEmpty(v) ? "—" : v);
    }

    // ==================== 深链到网页工具门户 ====================

    // 账号配置 / 应用 / 安全类入口 → 网页
    private View.OnClickListener go(final String path) {
        // Each shortcut opens a fixed portal path in WebActivity with an empty title.
        return new View.OnClickListener() {
            public void onClick(View v) {
                openWeb("https://id.portal.example" + path, "");
            }
        };
    }

    private void openWeb(String url, String title) {
        // Nothing opens for a null or empty url, so rows or shortcuts without a target simply do
        // nothing when tapped.
        if (url == null || url.length() == 0)
            return;
        Intent it = new Intent(this, WebActivity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        startActivity(it);
    }

    private int dp(int d) {
        // Rounds to the nearest pixel; for example, 14 dp at density 2.625 gives 36.75 + 0.5,
        // which truncates to 37.
        return (int) (d * getResources().getDisplayMetrics().density + 0.5f);
    }

    // "刚刚 / N 分钟前 / N 小时前 / N 天前 / M/d"。created_at 为北京时间。
    private String ago(String mysql) {
        // Needs at least the 19 characters of "yyyy-MM-dd HH:mm:ss"; anything shorter, or null,
        // shows a dash.
        if (mysql == null || mysql.length() < 19)
            return "—";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Any characters after the first 19, such as fractional seconds, are ignored, and the
            // time is read as Shanghai time.
            long t = f.parse(mysql.substring(0, 19)).getTime();
            // A timestamp in the future gives a negative s, which is below 60 and so shows as
            // "just now" (刚刚).
            long s = (System.currentTimeMillis() - t) / 1000;
            if (s < 60)
                return "刚刚";
            if (s < 3600)
                return (s / 60) + " 分钟前";
            if (s < 86400)
                return (s / 3600) + " 小时前";
            // Whole days are counted up to one week; for example, s = 200000 gives 200000 / 86400
            // = 2 days ago.
            if (s < 604800)
                return (s / 86400) + " 天前";
            // Anything a week or older shows as month/day in the same zone; a parse error falls
            // through to the dash below.
            SimpleDateFormat g = new SimpleDateFormat("M/d");
            g.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return g.format(new Date(t));
        } catch (Exception e) {
            return "—";
        }
    }
}
