/*
 * Tests CheckableBinding through Toggle, a binding that counts its activate calls and latches its
 * HoldTouchListener on a tap. One test checks that entries added after construction resolve to the
 * value the binding was built with. The other holds a CheckBox until the hold latches, then slides
 * the finger off the box and expects exactly one activation.
 */
package choice;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ui.touch.HoldTouchListener;

/**
 * A button's binding: the stored value of each tracked entry, and a held button whose finger
 * slides off it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ButtonBindingTest {

    /** A toggle button's binding, as the app's buttons make one: a hold latches it. */
    static class Toggle extends CheckableBinding implements ToggleController {
        int activations;

        Toggle(View v, Object value) {
            super("a", null, v, value, -1, null);
            // The value test passes a null view, so no touch listener is set there and
            // getTouchListener is used only with a view.
            if (v != null) {
                setTouchListener(new HoldTouchListener(this, v));
            }
        }

        @Override public void activate() { activations++; super.activate(); }
        /**
         * A tap latches the listener, which the hold test then reads through isLatched.
         */
        @Override public void onTapped() { getTouchListener().setLatched(true); }
        @Override public void finishHold() { }
        @Override public void refresh(Object... params) { }
        @Override public void refresh() { }
        @Override public void hide() { }
        @Override public void show() { }
    }

    @Test
    public void aNewTrackedEntryTakesTheStoredValue() {
        // The stored value is a one-element array, and each tracked entry added below (third
        // argument true) resolves to that element.
        Toggle t = new Toggle(null, new Object[] {"x"});
        t.addEntry("b", null, true);
        t.addEntry("c", null, true);
        assertEquals("x", t.resolveValue(1));
        assertEquals("x", t.resolveValue(2));
    }

    private static void touch(View v, long down, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 50, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aLatchedHoldSlidOffActivatesOnce() throws Exception {
        CheckBox box = new CheckBox(RuntimeEnvironment.getApplication());
        // 100 by 100 bounds, so x 50 lands inside the box and x from 150 up lies outside it.
        box.layout(0, 0, 100, 100);
        Toggle t = new Toggle(box, null);
        // A 50 ms hold delay; the 300 ms sleep and the looper idle let the delayed hold run and
        // latch.
        t.getTouchListener().setDelay(50);
        long down = SystemClock.uptimeMillis();
        touch(box, down, MotionEvent.ACTION_DOWN, 50);
        Thread.sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, t.getTouchListener().isLatched());

        // Four moves at x 150, 200, 250 and 300, all off the box, which together may activate only
        // once.
        for (float x = 150; x <= 300; x += 50) {
            touch(box, down, MotionEvent.ACTION_MOVE, x);
        }
        assertEquals(1, t.activations);
    }
}
