/*
 * Plays device and user for the app's activities through Robolectric controllers. step is the
 * heartbeat: it sleeps 20 ms and advances the main looper by the real time that passed, in 16 ms
 * frames that call computeScroll through the view tree. It then lets follow act on the top
 * activity: adopt a recreated instance, honour a requested orientation, hand a finished child's
 * result to its parent, or start the next started activity. running maps live activities to
 * controllers, and parents links children started for a result to their starter. landscape tracks
 * the current qualifiers; wantLandscape holds the user's orientation.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import mixer.StandInMixer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the device and the system for the app under Robolectric, the host it runs in here: starts it from
 * the manifest's launcher entry, starts every activity the app starts (and hands results back), turns the
 * device when an activity asks for it or when the first-run measuring waits for it, and runs the main
 * looper in step with real time (the app's network and worker threads run for real). For the tests it also
 * starts the stand-in mixer, taps views, reads their texts and waits, with a deadline, for what the app shows.
 */
public class AppHost {

    /** The app's main screen. */
    public static final String MAIN = "com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity";
    /** Where the tests' stand-in mixer listens (each helper its own loopback address, -Dmixer.ip). */
    public static final String MIXER_IP = System.getProperty("mixer.ip", "127.0.0.1");

    /**
     * Length of one drawn frame within a step.
     */
    private static final long FRAME_MS = 16;
    /**
     * Qualifiers for the same xhdpi phone with width and height swapped between portrait and
     * landscape.
     */
    private static final String PORTRAIT = "w411dp-h731dp-port-xhdpi";
    private static final String LANDSCAPE = "w731dp-h411dp-land-xhdpi";

    /**
     * Every live activity and the controller driving it; rotate and follow re-key an entry when
     * its activity is created again.
     */
    private final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();
    /**
     * A child started for a result, mapped to the activity that gets the result when the child
     * finishes.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * Children already turned once for the measuring; add returning false prevents a second turn.
     */
    private final Set<Activity> turned = new HashSet<>();
    /**
     * Orientation the qualifiers are set to now, which can differ from wantLandscape while an
     * activity forces its own.
     */
    private boolean landscape;
    /**
     * Orientation the user holds the device in, restored when a forcing activity hands back or
     * before a plain start.
     */
    private boolean wantLandscape;
    private Activity top;
    /**
     * nanoTime of the previous step, or 0 before the first, which then counts as 20 ms.
     */
    private long lastStep;

    /** A phone on Wi-Fi, held in the given orientation. */
    public AppHost(boolean landscape) {
        wantLandscape = landscape;
        // Wi-Fi is set up before anything starts, so the app finds a network at launch.
        onWifi(RuntimeEnvironment.getApplication());
        // Only the qualifiers are set here, since no activity exists yet to rotate.
        turn(landscape);
    }

    /** The app's global preferences file, where its settings screens store what the app reads at start. */
    public static android.content.SharedPreferences globalPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);
    }

    /** Stores the connection settings the app reads at start: demo mode on or off, and the console's address. */
    public static void console(boolean demo, String ip) {
        // commit, not apply, so the values are written before the app under test reads them.
        globalPreferences().edit().putBoolean("demo_mode", demo).putString("connection_console_ip", ip).commit();
    }

    /** Starts the stand-in mixer at {@link #MIXER_IP}, on the port the app sends to. */
    public static StandInMixer startMixer() throws Exception {
        return StandInMixer.start(MIXER_IP, 10024);
    }

    /** Taps the launcher icon and runs until the main screen is on top; fails if it is not within 30 s. */
    public Activity launchMain() throws Exception {
        // Other screens may come first; launch steps until MAIN is on top, and this check catches
        // a timeout.
        Activity main = launch(MAIN, 30000);
        if (!main.getClass().getName().equals(MAIN)) {
            throw new AssertionError("the main screen did not come up: " + main);
        }
        return main;
    }

    /** Taps the launcher icon and runs until an activity of the given class is on top (or the time is up). */
    public Activity launch(String activityClass, long maxMillis) throws Exception {
        // Builds the manifest's launcher activity through setup, then steps the app from it.
        top = start(launcherIntent(RuntimeEnvironment.getApplication()));
        return runUntil(activityClass, maxMillis);
    }

    /** Runs the app until an activity of the given class is on top, or the time is up; returns the top one. */
    public Activity runUntil(String activityClass, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        // A null class means run until the time is up; each step may replace top.
        while (System.currentTimeMillis() < end && (activityClass == null || !top.getClass().getName().equals(activityClass))) {
            step();
        }
        return top;
    }

    /** Runs the app for the given time; returns the top activity. */
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        return top;
    }

    /** Runs the app until the condition holds or maxMillis have passed; whether it holds. */
    public boolean waitFor(long maxMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        // Checked before running, so a condition that already holds returns at once; otherwise it
        // is rechecked after each 50 ms run, and the deadline can be passed by up to one run.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    /** Runs the app until the condition holds; fails after maxMillis, naming what it waited for. */
    public void waitFor(String what, long maxMillis, BooleanSupplier condition) throws Exception {
        if (!waitFor(maxMillis, condition)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** The main looper's clock follows real time, which the app's own threads and the mixer live by. */
    private void step() throws Exception {
        // A real sleep, so the app's own threads and the mixer make progress between looper
        // slices.
        Thread.sleep(20);
        long now = System.nanoTime();
        // For example, 45 ms since the last step gives slices of 16, 16 and 13 ms, each followed
        // by a frame; the floor of 1 ms keeps at least one slice.
        long elapsed = lastStep == 0 ? 20 : Math.max(1, (now - lastStep) / 1000000);
        lastStep = now;
        // in frames, as a device's display runs: views that settle a scroll in their draw pass move on each one
        for (long done = 0; done < elapsed; done += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, elapsed - done)));
            frame(top.getWindow().getDecorView());
        }
        // follow runs after the frames, so the activity it acts on has processed its messages.
        top = follow(top, wantLandscape);
    }

    /** A frame of the window, as a device draws one (computeScroll is called in the draw pass). */
    private static void frame(View view) {
        // Called on the parent first, then depth first on each child in order.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                frame(group.getChildAt(i));
            }
        }
    }

    /** The person turns the device; the top activity follows (created again unless it handles it). */
    public Activity turnDevice(boolean toLandscape) {
        // Remembered so that follow turns back to it after an activity that forced another
        // orientation finishes.
        wantLandscape = toLandscape;
        top = rotate(top, toLandscape);
        return top;
    }

    /**
     * The activity the app opened over {@code below} now covers it, as on a device: {@code below} is
     * paused, stopped and saves its instance state (AppHost starts the new activity on top and leaves the
     * one below resumed until {@link #back}); returns the top activity.
     */
    public Activity cover(Activity below) {
        // below must still be in running; otherwise get returns null and this call throws.
        running.get(below).pause().stop().saveInstanceState(new android.os.Bundle());
        return top;
    }

    /**
     * Shows the top activity's window if it has none, as a device does for an activity it created again
     * on a turn (Robolectric's configurationChange re-creates it through resume but never attaches its
     * window, so its views are not laid out); returns the top activity.
     */
    public Activity showWindow() {
        // Does nothing when the decor view is already attached, such as after a turn the activity
        // handled itself.
        if (!top.getWindow().getDecorView().isAttachedToWindow()) {
            running.get(top).visible();
        }
        return top;
    }

    /** Closes every running activity, as when the process ends. */
    public void closeAll() {
        for (ActivityController<? extends Activity> c : running.values()) {
            // Each controller goes through pause, stop and destroy; top is left as it was.
            c.pause().stop().destroy();
        }
        running.clear();
        parents.clear();
    }

    public Activity top() {
        return top;
    }

    /**
     * The top activity's window gains focus, as on a device once it shows and again when a dialog over
     * it closes (onWindowFocusChanged(true)); returns the top activity.
     */
    public Activity focus() {
        running.get(top).windowFocusChanged(true);
        return top;
    }

    /**
     * The phone has finished joining the Wi-Fi (supplicant COMPLETED) and holds the given address of its
     * own, with a 255.255.255.0 subnet (DHCP), as its settings would show.
     */
    public static void phoneAddress(String ip) throws Exception {
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = wifiManager.getConnectionInfo();
        // The address and COMPLETED state are set on the current connection info, which is then
        // stored back so getConnectionInfo returns it.
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        // The address is copied in the same int form; the netmask int, read lowest byte first,
        // gives three 255 parts and then 0.
        dhcp.ipAddress = info.getIpAddress();
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * The person presses Back on an activity the app opened with startActivity over {@code below} (see
     * {@link #cover}): the top one handles Back (and finishes), and {@code below} comes back to the top
     * (onRestart, onStart, onResume, window focus).
     */
    public Activity back(Activity below) {
        // An activity that does not finish on Back stays on top, and below stays covered.
        top.onBackPressed();
        if (top.isFinishing()) {
            close(top);
            // below gets restart, resume and window focus, undoing the pause and stop from cover.
            running.get(below).restart().resume().windowFocusChanged(true);
            top = below;
        }
        return top;
    }

    /** The device is on a Wi-Fi network, as a phone beside a mixer would be. */
    private static void onWifi(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Connected and active, so both the per-type query and the active-network query see Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Stage");
        shadowOf(info).setRssi(-50);
        // The phone holds the loopback address until phoneAddress sets another.
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Looks up this package's launcher activity, whose class name the intent then targets.
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        return main.setClassName(context, info.activityInfo.name);
    }

    /** Does what the system and the person holding the device would do for the top activity. */
    private Activity follow(Activity top, boolean wantLandscape) throws Exception {
        // Takes the top activity and returns the new one, which step stores.
        ActivityController<? extends Activity> own = running.get(top);
        if (own != null && own.get() != top) {
            // created again by Activity.recreate(): its controller now holds the new instance
            running.put(own.get(), running.remove(top));
            top = own.get();
        }
        ShadowActivity shadow = shadowOf(top);
        int requested = top.getRequestedOrientation();
        // An activity locked to the other orientation gets the device turned for it; landscape
        // changes, wantLandscape does not.
        if (requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && landscape) {
            top = rotate(top, false);
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !landscape) {
            top = rotate(top, true);
        } else if (requested == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && parents.containsKey(top) && turned.add(top)) {
            // The measuring waits for the device to be turned.
            top = rotate(top, !landscape);
        }
        // A finishing child: its result is read and it is closed, the device is turned back if the
        // child forced another orientation, and the parent receives the result and resumes.
        if (top.isFinishing() && parents.containsKey(top)) {
            Activity parent = parents.remove(top);
            int code = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            close(top);
            if (landscape != wantLandscape) {
                parent = rotate(parent, wantLandscape);
            }
            // The request intent names the child's class; code and data are what the child set.
            shadowOf(parent).receiveResult(new Intent(top, top.getClass()), code, data);
            running.get(parent).resume();
            return parent;
        }
        // One started intent is handled per step; one without a component is not started here.
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        if (next == null || next.intent.getComponent() == null) {
            return top;
        }
        // Drops the same start from the shadow's other list of started intents too.
        shadow.getNextStartedActivity();
        System.out.println("== start " + next.intent.getComponent().getShortClassName());
        // A non-negative request code marks a start for a result: the child is remembered with its
        // parent, which stays running.
        if (next.requestCode >= 0) {
            Activity child = start(next.intent);
            parents.put(child, top);
            return child;
        }
        // A plain start: the user's orientation comes back first, so the new activity is built in
        // it.
        if (landscape != wantLandscape) {
            turn(wantLandscape);
        }
        Activity started = start(next.intent);
        // The starter is closed only if it called finish; otherwise it stays in running below the
        // new top.
        if (top.isFinishing()) {
            close(top);
        }
        return started;
    }

    private Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, and asSubclass fails for a class that is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.put(controller.get(), controller);
        return controller.get();
    }

    private void close(Activity activity) {
        ActivityController<? extends Activity> controller = running.remove(activity);
        // An activity not in running is ignored.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void turn(boolean toLandscape) {
        // New qualifiers affect the resources of what is created next; running activities change
        // only through rotate.
        RuntimeEnvironment.setQualifiers(toLandscape ? LANDSCAPE : PORTRAIT);
        landscape = toLandscape;
    }

    /** Turns the device; an activity that does not handle the change itself is created again. */
    private Activity rotate(Activity activity, boolean toLandscape) {
        turn(toLandscape);
        System.out.println("== device turned to " + (toLandscape ? "landscape" : "portrait"));
        // A copy of the activity's configuration with only the orientation changed.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = toLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // Removed first because the controller may hold a new instance after the change; it is put
        // back under whatever get returns.
        ActivityController<? extends Activity> controller = running.remove(activity);
        controller.configurationChange(config);
        if (!controller.get().getWindow().getDecorView().isAttachedToWindow()) {
            // created again: its window shows, as on a device
            controller.visible();
        }
        running.put(controller.get(), controller);
        // The parent link moves to the new instance so that a later result still reaches the
        // parent.
        Activity parent = parents.remove(activity);
        if (parent != null) {
            parents.put(controller.get(), parent);
        }
        return controller.get();
    }

    /** Prints the visible texts of the top activity and writes a PNG screenshot of it. */
    public void report(String png) throws Exception {
        View decor = top.getWindow().getDecorView();
        System.out.println("== screen: " + top.getClass().getName());
        printTexts(decor);
        // Takes the decor view's laid-out size, so the window must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    /** Whether the activity's pager rests on the given page: that page's view fills the pager's visible area. */
    public static boolean onPage(Activity activity, int pagerId, int page) {
        View pager = activity.findViewById(pagerId);
        android.app.Fragment f = activity.getFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + page);
        // The page tag as PageAdapter writes it; the page is resting when its left edge equals the
        // pager's horizontal scroll.
        return pager != null && pager.getWidth() > 0 && f != null && f.getView() != null && f.getView().getLeft() == pager.getScrollX();
    }

    /** A finger swipes across the view from right to left (next page) or left to right; runs the app 800 ms. */
    public void swipe(View pager, boolean toNext) throws Exception {
        int w = pager.getWidth();
        float y = pager.getHeight() / 2f;
        // Starts and ends 10% in from the edges: width 1000 runs from 900 to 100 for the next
        // page.
        float from = toNext ? w * 0.9f : w * 0.1f, to = toNext ? w * 0.1f : w * 0.9f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves, 30 ms apart, each a further tenth of the way, followed by UP at 330 ms.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, y, 0));
        // Running lets the pager's settling scroll play out, since step draws frames.
        run(800);
    }

    /** A finger taps the middle of the view. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the centre, 60 ms apart, with no move between them.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown texts under the view, trimmed and non-empty, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // isShown also fails when an ancestor is hidden, so a hidden subtree is skipped whole.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void printTexts(View view) {
        // Unlike collectTexts, checks only the view's own visibility and prints the text
        // untrimmed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
