/*
 * The app's start here, Robolectric as its host (run.sh runs it, the test suite does not): starts
 * the stand-in server of stubs/ on 127.0.0.1, runs MainActivity and reads lines from standard input
 * (tap <id or text> | type <id> <text> | back | quit); after each it settles the looper and requests
 * and prints the shown views and each started activity with its extras, which then takes the screen.
 */
package asia.jigong.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] a) {
        for (Failure f : JUnitCore.runClasses(Launcher.class).getFailures())
            System.out.println(f.getTrace());
        System.exit(0);
    }

    // Starts stubs/Portal.java on a free port of 127.0.0.1, waits for it and points Api at it.
    static void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Portal.java", "" + port)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        System.setProperty("jigong.api", "http://127.0.0.1:" + port);
    }

    // Runs the main looper, where the requests' answers arrive, until done holds or ms pass.
    static void until(long ms, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end)
                return;
        }
    }

    @Test
    public void run() throws Exception {
        startServer();
        Deque<Activity> shown = new ArrayDeque<>();
        shown.push(Robolectric.buildActivity(MainActivity.class).setup().get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line = "";
        do {
            Activity top = shown.peek();
            String[] w = line.trim().split(" ", 3);
            View v = w.length > 1 ? find(top.getWindow().getDecorView(), w[1]) : null;
            if (w[0].equals("tap") && v != null) {
                while (!v.isClickable() && v.getParent() instanceof View)
                    v = (View) v.getParent();
                v.performClick();
            } else if (w[0].equals("type") && v instanceof TextView && w.length > 2) {
                ((TextView) v).setText(w[2]);
            } else if (w[0].equals("back")) {
                top.onBackPressed();
            } else if (!line.isBlank()) {
                System.out.println("no shown view there; lines: tap <id|text>, type <id> <text>, back, quit");
            }
            until(1500, () -> false);
            Intent it = shadowOf(top).getNextStartedActivity();
            if (it != null) {
                System.out.println("started " + it.getComponent().getShortClassName() + " url=" + it.getStringExtra("url")
                        + " title=" + it.getStringExtra("title"));
                shown.push(Robolectric.buildActivity(WebActivity.class, it).setup().get());
            }
            while (!shown.isEmpty() && shown.peek().isFinishing())
                shown.pop();
            if (shown.isEmpty())
                break;
            System.out.println("--- " + shown.peek().getClass().getSimpleName());
            print(shown.peek().getWindow().getDecorView());
        } while ((line = in.readLine()) != null && !line.trim().equals("quit"));
    }

    // The shown view with this id name, else the shown text view with this text.
    static View find(View v, String key) {
        if (!v.isShown())
            return null;
        if (v.getId() > 0x7f000000 && v.getResources().getResourceEntryName(v.getId()).equals(key)
                || v instanceof TextView && ((TextView) v).getText().toString().equals(key))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), key);
            if (f != null)
                return f;
        }
        return null;
    }

    // One line per shown view with an id of the app or a text: "id: text", a text colour in nav.
    static void print(View v) {
        if (!v.isShown())
            return;
        String id = v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            text = t.length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (((View) v.getParent().getParent()).getId() == R.id.nav)
                text += String.format(" #%06X", t.getCurrentTextColor() & 0xFFFFFF);
        }
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(id + (id.isEmpty() || text.isEmpty() ? "" : ": ") + text + (v.isEnabled() ? "" : " [disabled]"));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            print(((ViewGroup) v).getChildAt(i));
    }
}
