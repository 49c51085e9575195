/*
 * Opens the pan popup from channel 4's strip on a live landscape screen whose mixer starts with
 * buses 1 and 2 linked and that send's pan at 0.25. It then drags the popup's slider to the right
 * and waits for the mixer's stored pan to pass the middle. The popup is found as Robolectric's
 * latest dialog, and the mixer is closed in finally even when an assert fails.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velrario.android.control.app.xairq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Landscape against the stand-in mixer with buses 1-2 linked (bus 1 selected): tapping a strip's pan
 * indicator opens the pan popup for that channel's send to the selected bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanPopupTest {

	@Test
	public void panIndicatorOpensThePanOfTheChannelsSendToTheSelectedBus() throws Exception {
		MainScreen s = MainScreen.live(true, "/config/buslink/1-2", 1, "/ch/04/mix/01/pan", 0.25f);
		try {
			View pan = s.view(R.id.jalrator_slot4_pan_view);
			// The strip may not be laid out at once, so up to 5 s is allowed before the click.
			assertTrue(s.host.waitFor(5000, pan::isShown));
			pan.performClick();
			// Half a second of looper time lets the dialog be built and shown before it is read.
			s.host.run(500);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Pan: 04", shadowOf(dialog).getTitle().toString());

			// The slider stands where the mixer has the pan (a quarter, left of the middle); moving
			// it sets channel 4's pan on bus 1 at the mixer.
			View cap = dialog.findViewById(R.id.panslider_control_capcontrol);
			View track = (View) cap.getParent();
			// Waits until the cap's centre sits in the left 40% of its track, meaning the popup
			// took the mixer's 0.25.
			assertTrue(s.host.waitFor(3000, () -> cap.getX() + cap.getWidth() / 2f < track.getWidth() * 0.4f));
			long t = SystemClock.uptimeMillis();
			float y = cap.getHeight() / 2f, x = cap.getWidth() / 2f;
			cap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// Ten moves of 5% of the track width each, 20 ms apart with the looper run between
			// them, push the finger half the track to the right. Starting from under 40%, that
			// carries the cap past the middle.
			for (int i = 1; i <= 10; i++) {
				cap.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + track.getWidth() * 0.05f * i, y, 0));
				s.host.run(20);
			}
			cap.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + track.getWidth() * 0.5f, y, 0));
			// The mixer stores the pan it receives, so a value above 0.5 means the drag's value
			// went out for /ch/04/mix/01/pan.
			assertTrue(s.host.waitFor(3000, () -> ((Number) s.mixer.valueOf("/ch/04/mix/01/pan")).floatValue() > 0.5f));
		} finally {
			s.close();
		}
	}
}
