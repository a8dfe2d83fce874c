/*
 * Helpers that let AccountTest drive MainActivity under Robolectric. Class setup starts one
 * BackendStub server and points the system property ftdi.api.url at its base url; MavenRestClient
 * reads that property on every request, and answering and stop swap it to redirect the app for a
 * while. Tasks on the main looper run only when it is idled, so each action here idles it for a
 * set time. waitFor keeps idling until answers from other threads have arrived.
 */
package cn.jalvovio.FTDIInput;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.jalvovio.api.PreferenceHelper;

import com.sun.net.httpserver.HttpServer;

import ftdi.backend.BackendStub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a user does, against the backend stand-in on this machine. */
public final class AppRun {
    public static final BackendStub backend;
    /**
     * Counter behind newUser's numbers; being static, it keeps numbers distinct across the tests
     * of one run.
     */
    private static int users;

    static {
        try {
            backend = new BackendStub("1.0.0", new byte[] {1, 2, 3});
        } catch (IOException e) {
            // A failed start leaves the class unusable, so every test that touches AppRun then
            // errors.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("ftdi.api.url", backend.baseUrl());
    }

    /** Launches MainActivity and waits out the splash; firstUse false starts as after the guide. */
    public static MainActivity start(boolean firstUse) {
        if (!firstUse) {
            // Marks first use as done, so the app skips the guide.
            PreferenceHelper.getManager(RuntimeEnvironment.getApplication()).cleanFirstUse();
        }
        MainActivity activity = launch();
        idleFor(2100);
        return activity;
    }

    /** Launches MainActivity, with the Bluetooth permissions an install grants. */
    public static MainActivity launch() {
        // Granted before the activity is built, so its permission checks during creation already
        // see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due, without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 10 s. Each round runs 50 ms of looper time, then sleeps 10 ms so
        // network threads can post their answers.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // On time-out the message carries the latest toast, showing what the app last reported.
        assertTrue("timed out; latest toast: " + toast(), condition.getAsBoolean());
    }

    public static Fragment shown(MainActivity activity) {
        // The fragment now in MainActivity's R.id.content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Swipes on past the last page of a guide's pager, as a user leaves it. */
    public static void swipePastLastPage(MainActivity activity, int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        idleFor(1000);
        // Jumps without animation to index 2, the page the swipe must leave from.
        pager.setCurrentItem(2, false);
        idleFor(100);
        // Repeats the swipe at most 10 times, stopping once the pager is detached, which happens
        // when the app leaves the guide.
        for (int i = 0; i < 10 && pager.isAttachedToWindow(); i++) {
            long t = SystemClock.uptimeMillis();
            // One leftward drag at y=200: x goes 300 (down), 260 down to 60 in steps of 40 (move),
            // then 20 (up), with events 16 ms apart, 112 ms in all.
            for (int x = 300, step = 0; x >= 20; x -= 40, step++) {
                int action = x == 300 ? MotionEvent.ACTION_DOWN : x < 60 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                pager.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, action, x, 200, 0));
            }
            idleFor(300);
        }
    }

    /** Presses and releases a key. */
    public static void key(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idleFor(400);
    }

    public static AlertDialog dialog() {
        // The most recent alert dialog, whether or not it is still showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shown dialog with this title, or null. */
    public static AlertDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing whose title equals title exactly.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(400);
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // 400 ms of looper time lets the click's posted work, such as fragment switches, run
        // before the checks.
        idleFor(400);
    }

    /**
     * Sets the text directly, with no key events and no idling.
     */
    public static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A new phone number, registered on the backend with this password. */
    public static String newUser(String password) throws Exception {
        // Numbers run 13800000001, 13800000002 and so on: 138 followed by the counter padded to
        // eight digits.
        String name = String.format("138%08d", ++users);
        // Registered directly on the BackendStub, not through the app; the status code is ignored.
        post("user/register", new JSONObject().put("name", name).put("pass", password).put("mail", "ab@bc.cn"));
        return name;
    }

    /** Logs in through the login screen. */
    public static void login(MainActivity activity, String name, String password) {
        activity.setDisplayLayout(MainActivity.LOGIN_FRAGMENT_INDEX);
        idleFor(400);
        type(activity, R.id.inputLoginName, name);
        type(activity, R.id.inputLoginPwd, password);
        click(activity, R.id.btnLogin);
        // Then 400 ms more, so the work after the state change, such as the screen switch, runs.
        waitFor(() -> activity.loginState);
        idleFor(400);
    }

    /** Points the app at a server on this machine that answers every request with this status and body. */
    public static HttpServer answering(int status, String body) throws IOException {
        // Port 0 takes any free port on the loopback address. Every path gets the same status and
        // body, with an exact content length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        // From here on MavenRestClient sends its requests to this server, until stop.
        System.setProperty("ftdi.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** Stops a server from answering and points the app back at the backend stand-in. */
    public static void stop(HttpServer server) {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
        System.setProperty("ftdi.api.url", backend.baseUrl());
    }

    public static int post(String path, JSONObject body) throws IOException {
        // Always targets the BackendStub, whatever redirect answering has set.
        HttpURLConnection conn = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the status.
        return conn.getResponseCode();
    }
}
