/*
 * Touch gestures, view lookups and waits shared by the views tests. Gestures are MotionEvents
 * dispatched straight to a view at its centre, with event times spaced from SystemClock's uptime
 * so the view sees an ordered sequence. press returns the down time that lift must be given.
 * drawing() turns Drawn's recording on around one draw and then clears the non-text marks, leaving
 * texts for later reads.
 */
package views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import appcore.AppComponents;
import launcher.AppHost;
import ui.ViewController;

/** What the person's finger does on the controls, and the waiting that goes with it, for the views tests. */
final class Hand {

    private Hand() {
    }

    /** Starts the app from the launcher (demo mode, or live against the stand-in at ip) and waits for the main screen. */
    static Activity startApp(AppHost host, String ip) throws Exception {
        // Only live runs point the console at the mixer's address; with null the app starts in
        // demo mode.
        if (ip != null) {
            AppHost.console(false, ip);
        }
        host.launchMain();
        // Live runs wait twice as long, 3 s against 1.5 s; the Activity that host.run returns is
        // passed back.
        return host.run(ip == null ? 1500 : 3000);
    }

    /** The view the app keeps under a key of one of its view controllers. */
    @SuppressWarnings("unchecked")
    static <T extends View> T view(Class<? extends ViewController> controller, int id, Enum<?> key) {
        // A negative id looks the controller up by class alone, otherwise by class and id. The
        // first view under the key is returned through an unchecked cast, so a wrong type fails in
        // the caller.
        ViewController c = id < 0 ? AppComponents.getInstance().getPresenterRegistry().findViewController(controller)
                : AppComponents.getInstance().getPresenterRegistry().findViewControllerById(controller, id);
        return (T) c.findViews(key)[0];
    }

    private static void event(View v, long down, long at, int action, float x, float y) {
        // Each event is recycled after dispatch, so the view must not keep a reference to it.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The finger lands on the view, slides by (dx, dy) in four steps and lifts. */
    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        event(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Moves go to a quarter, a half, three quarters and all of the offset, 20 ms apart: dy =
        // -80 gives -20, -40, -60, -80, and the lift comes 100 ms after the down.
        for (int i = 1; i <= 4; i++) {
            event(v, t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        event(v, t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        event(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        event(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
        // The second tap starts 150 ms after the first with its own down time; each tap lasts 50
        // ms.
        event(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
        event(v, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    /** The finger lands on the view and stays; returns the down time for {@link #lift}. */
    static long press(View v) {
        long t = SystemClock.uptimeMillis();
        event(v, t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        return t;
    }

    static void lift(View v, long down) {
        // Uses the down time from press, so the lift closes that same gesture.
        event(v, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    static int topMargin(View v) {
        // Throws ClassCastException if the view's layout params are not margin params.
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
    }

    static int rightMargin(View v) {
        return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin;
    }

    /** A fader cap's travel: its runway less the runway's padding (the fader's layout pass). */
    static int travel(View runway) {
        return runway.getHeight() - runway.getPaddingTop() - runway.getPaddingBottom();
    }

    /** The levels a meter shows (its clip layer) over 1.5 s. */
    static Set<Integer> meterLevels(AppHost host, ImageView meter) throws Exception {
        Set<Integer> levels = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            // Ten samples 150 ms apart cover about 1.5 s. Layer 1 is read, and the set keeps each
            // distinct level once.
            levels.add(((LayerDrawable) meter.getBackground()).getDrawable(1).getLevel());
            host.run(150);
        }
        return levels;
    }

    /** What the view draws on its own bitmap (lines, rectangles, texts), recorded by {@link Drawn}. */
    static List<Drawn.Mark> drawing(View v) {
        // Recording is on only while this one draw runs; finally turns it off even if draw throws.
        Drawn.watch = true;
        try {
            // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still gets a 1 x
            // 1 bitmap.
            v.draw(new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        } finally {
            Drawn.watch = false;
        }
        List<Drawn.Mark> drawn = Drawn.on(v.getWidth(), v.getHeight());
        // Line and rectangle marks are dropped after the read so the next call sees only its own,
        // while texts stay for FaderScalesTest.figures.
        Drawn.marks.removeIf(m -> m.text == null);
        return drawn;
    }

    /** The resource name of the drawable a view shows as its background, e.g. a cap bitmap of one colour. */
    static String background(View v) {
        int id = org.robolectric.Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
        // A background not created from a resource reports id 0, which is returned as an empty
        // name.
        return id == 0 ? "" : v.getResources().getResourceEntryName(id);
    }

    /** As {@link AppHost#waitFor(String, long, BooleanSupplier)}; the failure message ends with what {@code shown} returns then. */
    static void waitFor(AppHost host, String what, long maxMillis, BooleanSupplier condition, Supplier<String> shown) throws Exception {
        if (!host.waitFor(maxMillis, condition)) {
            throw new AssertionError("timed out waiting for " + what + " " + shown.get());
        }
    }

    /** The mixer's stored 0..1 value of a level, pan or fader as the app's step value of a parameter with that many steps. */
    static int steps(Object mixerValue, int max) {
        // Example: 0.5 with max 160 gives 80 steps, and 0.251 gives 40.16, rounded to 40. A value
        // that is not a Float throws ClassCastException.
        return Math.round(((Float) mixerValue) * max);
    }
}
