/*
 * Drives the live portrait screen by touch. A drag on the pager reaches the bus master page, and a
 * drag on its fader cap lowers the fader. The test then watches the value arrive in the mixer's
 * store and return to the app's cache. The touches are synthetic MotionEvents with built
 * timestamps, dispatched straight to the view. The cache holds integer steps and the mixer holds
 * floats in 0..1, and the two are compared through the fader's Parameter.
 */
package mixerlink;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velrario.android.control.app.xairq.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.mixer.Parameter;
import appcore.AppComponents;
import connection.ConnectionStateProvider.ConnectionState;

/** A moved fader reaches the mixer's store, and the mixer's value comes back to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerValueSentTest {

    private static final String FADER = "/bus/1/mix/fader";

    /** The finger lands on the view, slides by (dx, dy) in steps of 25 ms and lifts. */
    private static void drag(View v, float dx, float dy, int steps) {
        // All timestamps derive from one start time, so the gesture reads as a single down, move,
        // up sequence; the 25 ms gaps are never waited out.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            // Each move is the fraction i/steps of the full offset, so the last move reaches (dx,
            // dy) before the up.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * (steps + 1), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void movedMasterFaderIsStoredOnTheMixerAndComesBack() throws Exception {
        LiveApp app = new LiveApp(false);
        try {
            Map<String, Object> cache = AppComponents.getInstance().getCache();
            Parameter fader = AppComponents.getInstance().getBackend().match(FADER, false).getFormat();
            // Swipe to the bus master page; its control subscribes the bus fader.
            View pager = app.host.top().findViewById(R.id.viewpager_portrait);
            app.host.waitFor("the connected main screen", 10000, () -> pager.getWidth() > 0
                    && app.connectionIcon() == ConnectionState.CONNECTED.ordinal());
            // -0.8 of the width in 12 steps, about 6.7% of the width per 25 ms, swipes left to the
            // next page.
            drag(pager, -0.8f * pager.getWidth(), 0, 12);
            View cap = app.host.top().findViewById(R.id.mixbusmaster_fader_control_capcontrol);
            // A scrollX equal to the width means the pager rests on page 1, and the cache must
            // hold the step that fromNormalized gives for 0.75.
            app.host.waitFor("the master fader at the mixer's 0 dB", 8000,
                    () -> pager.getScrollX() == pager.getWidth() && cap.isShown() && Integer.valueOf(fader.fromNormalized(0.75f)).equals(cache.get(FADER)));

            // Two cap heights down in four moves lowers the fader. The mixer's float dropping
            // below 0.7 shows it arrived, and the later check demands a cached step equal to that
            // float's conversion and below the step for 0.7.
            drag(cap, 0, cap.getHeight() * 2, 4);
            // Sent as "/bus/1/mix/fader ,f v": the mixer stores a float.
            app.host.waitFor("the lower fader on the mixer", 5000, () -> (Float) app.mixer.valueOf(FADER) < 0.7f);

            // Live, the app keeps no value of its own: the mixer's next push brings the new one.
            app.host.waitFor("the mixer's value back in the app", 5000, () -> cache.get(FADER) != null
                    && (Integer) cache.get(FADER) == fader.fromNormalized((Float) app.mixer.valueOf(FADER))
                    && (Integer) cache.get(FADER) < fader.fromNormalized(0.7f));
        } finally {
            app.close();
        }
    }
}
