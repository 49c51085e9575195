/*
 * Seeds the saved settings in the app-wide preferences, starts the demo main screen upright, and
 * then checks four things: that the screen requests landscape, that it actually lands in a
 * landscape configuration, that the landscape pager fills with its labels, and that the window
 * carries the keep-screen-on flag.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.velrario.android.control.app.xairq.R;

import java.util.Arrays;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A landscape orientation lock and "keep the screen on", as the app settings saved them before: the
 * main screen, started with the device held upright, turns to landscape, shows the landscape pages
 * and keeps the screen on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrientationLockTest {

	@Test
	public void savedLandscapeLockAndScreenOnApplyAtStart() throws Exception {
		// Written with commit before the screen exists, so the values are already stored when the
		// main screen reads them at start.
		AppHost.globalPreferences().edit().putBoolean("orientation_lock", true)
				.putInt("orientation_value", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).putBoolean("screen_lock", true).commit();
		MainScreen s = MainScreen.demo(false);
		Activity main = s.host.showWindow();
		// A requested orientation alone would pass without any turn; the next line checks the
		// configuration the activity really got.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
		View pager = main.findViewById(R.id.viewpager_landscape);
		// Polled for up to 3000 ms because the pages fill after the window shows; containsAll
		// ignores order and any extra labels.
		assertTrue(s.host.waitFor(3000, () -> AppHost.texts(pager).containsAll(Arrays.asList("BD", "SD", "OH R"))));
		// A non-zero AND with the flag bit means the flag is set, whatever other flags the window
		// carries.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
