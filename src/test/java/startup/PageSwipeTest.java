/*
 * Swipes the main screen's portrait pager from the first page to the second, then turns the device
 * to landscape and back. It checks that the page, the page dots and the bus master fader's value
 * survive the recreated activity. The fader's cap text serves as a probe: empty before its page is
 * shown, "D" once the page's presenters are attached. The activity is fetched again through the
 * host after each turn, because turning the device replaces it.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velrario.android.control.app.xairq.R;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Swiping the main screen (portrait, demo mode): a swipe brings the next page into view, the dots
 * follow, and the page that comes into view shows its values (its presenters are attached); turning
 * the device there and back keeps that page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageSwipeTest {

    @Test
    public void swipeBringsTheBusMasterPageAndTurningTheDeviceKeepsIt() throws Exception {
        AppHost host = new AppHost(false);
        Activity main = host.launchMain();
        View pager = main.findViewById(R.id.viewpager_portrait);
        assertTrue(AppHost.onPage(main, R.id.viewpager_portrait, 0));
        // The second page has not been shown, so its fader cap has no value yet.
        assertEquals("bus master fader before its page is shown", "", masterCap(main));

        swipeLeft(main, pager);
        waitForMasterPage(host);
        assertTrue(AppHost.onPage(main, R.id.viewpager_portrait, 1));
        // Each dot's alpha comes from layer 1 of its background: 0 on the dot that was left, 255
        // on the current one.
        assertEquals(0, dotAlpha(main, R.id.swipedot_1));
        assertEquals(255, dotAlpha(main, R.id.swipedot_2));
        assertEquals("demo value on the bus master fader", "D", masterCap(main));

        // Turns to landscape, shows the window and runs half a second, then turns back; the
        // portrait pager has to restore page 1.
        host.turnDevice(true);
        host.showWindow();
        host.run(500);
        host.turnDevice(false);
        main = host.showWindow();
        waitForMasterPage(host);
        assertTrue(AppHost.onPage(main, R.id.viewpager_portrait, 1));
        assertEquals(255, dotAlpha(main, R.id.swipedot_2));
        assertEquals("D", masterCap(main));
        int pages = 0;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            // Pager fragments have tags of the form "android:switcher:<pager id>:<position>"; two
            // such tags mean the two restored pages were kept and none was added again.
            pages += f.getTag().startsWith("android:switcher:" + R.id.viewpager_portrait + ":") ? 1 : 0;
        }
        assertEquals("restored pages reused, none added twice", 2, pages);
        host.closeAll();
    }

    /** A finger moves from right to left across the pager, as MotionEvents through the window. */
    private static void swipeLeft(Activity activity, View pager) {
        // Touch coordinates for the activity are in window space, so the pager's window offset is
        // added.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float y = at[1] + pager.getHeight() / 2f;
        // The finger moves from 80% to 20% of the pager's width; for a 400 px wide pager at x 0
        // that is 320 to 80, in ten moves of 24 px.
        float from = at[0] + pager.getWidth() * 0.8f;
        float to = at[0] + pager.getWidth() * 0.2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are 20 ms apart, so the ten moves take 200 ms and UP comes 20 ms after the
            // last one, at 220 ms.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static void waitForMasterPage(AppHost host) throws Exception {
        // host.top() is read on every check, because the activity may have been replaced since the
        // test last held it.
        host.waitFor(10000, () -> "D".equals(masterCap(host.top())));
        host.run(300);
    }

    private static String masterCap(Activity main) {
        TextView cap = main.findViewById(R.id.mixbusmaster_fader_control_capcontrol);
        // Null when the fader is not in the current layout, so the wait keeps polling instead of
        // failing.
        return cap == null ? null : cap.getText().toString();
    }

    private static int dotAlpha(Activity main, int dot) {
        return ((LayerDrawable) main.findViewById(dot).getBackground()).getDrawable(1).getAlpha();
    }
}
