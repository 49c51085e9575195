/*
 * Starts the app in demo mode beside a running mixer, then switches demo mode off and back on in
 * the connection settings. After each switch it compares the scribble-strip texts, the four MCA
 * labels and whether the demo meter thread is running. settings drives the preference list with
 * real clicks and touches; mcaLabels and demoMetersRun read the state back.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.android.control.app.xairq.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Demo mode on and off, switched in the connection settings while the stand-in mixer runs: the main
 * screen changes between the demo parameter list with the demo MCA groups and animated meters, and
 * the mixer's values with the live MCA groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoModeTest {

	@Test
	public void demoModeSwitchesValuesGroupsAndMeters() throws Exception {
		MainScreen s = MainScreen.demoBesideMixer(false);
		try {
			Activity main = s.main;
			// Started in demo mode: the demo's bus pair 3-4 and its MCA groups (the demo leaves
			// MCA 2 without inputs, MCA 3 holds channel 15 alone); the demo meters move.
			View strip = main.findViewById(R.id.status_bar_scribble_strip_container);
			assertEquals(Arrays.asList("3", "4", "L", "R", "IEM Keys", "IEM Keys"), AppHost.texts(strip));
			assertEquals(Arrays.asList("MCA 1", "", "15", "MCA 4"), mcaLabels(main));
			assertTrue(demoMetersRun());

			// Demo mode off: the mixer's values and the live MCA groups (none so far); no demo meters.
			settings(s, main, false);
			// The meter thread stops in its own time, so its absence is waited for rather than
			// checked once.
			assertTrue(s.host.waitFor(5000, () -> !demoMetersRun()));
			assertTrue(s.host.waitFor(5000, () -> Arrays.asList("1", "Bus 1").equals(AppHost.texts(strip))));
			// A fresh mixer has no MCA groups, so none of the four labels shows.
			assertEquals(Arrays.asList("", "", "", ""), mcaLabels(main));

			// Demo mode on again, reset to the demo values: the demo comes back with its groups.
			settings(s, main, true);
			assertTrue(s.host.waitFor(5000, () -> Arrays.asList("3", "4", "L", "R", "IEM Keys", "IEM Keys").equals(AppHost.texts(strip))));
			assertEquals(Arrays.asList("MCA 1", "", "15", "MCA 4"), mcaLabels(main));
			assertTrue(s.host.waitFor(3000, DemoModeTest::demoMetersRun));
		} finally {
			s.close();
		}
	}

	/** Opens the connection settings and switches demo mode off, or on with a reset to the demo values. */
	private static void settings(MainScreen s, Activity main, boolean on) throws Exception {
		AppHost.tap(main.findViewById(R.id.status_bar_connection_button));
		PreferenceActivity settings = (PreferenceActivity) s.host.run(1500);
		// Marks the main screen as covered by the settings and gives the settings window the focus
		// before its rows are touched.
		s.host.cover(main);
		s.host.focus();
		ListView rows = settings.getListView();
		Preference demo = settings.findPreference("demo_mode");
		int i = 0;
		// Walks the adapter until the item is the demo_mode preference itself; i is then that
		// row's adapter position.
		while (rows.getAdapter().getItem(i) != demo) {
			i++;
		}
		// Child indexes count only the rows on screen, hence the shift by the first visible
		// position.
		View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
		if (on) {
			// A long press offers the reset to the demo values.
			float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
			// Down, a second of running time, then up with the same down time: the touch is held
			// longer than the long-press timeout, which makes it a long click.
			long t = SystemClock.uptimeMillis();
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			s.host.run(1000);
			rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			s.host.run(300);
			AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Reset", reset.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			// A plain click toggles the preference, which is enough to turn demo mode off.
			rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
		}
		// Gives the change time to apply, then returns to the main screen and gives it time to
		// update.
		s.host.run(1000);
		s.host.back(main);
		s.host.run(1000);
	}

	/** The labels shown over the four MCA strips ("" where none shows). */
	private static List<String> mcaLabels(Activity main) {
		List<String> labels = new ArrayList<>();
		ViewGroup slots = main.findViewById(R.id.mcafader_mca_fader_controls);
		for (int i = 0; i < 4; i++) {
			TextView label = slots.getChildAt(i).findViewById(R.id.mca_label);
			// A hidden label counts as "", so an empty group and a missing one read the same.
			labels.add(label.isShown() ? label.getText().toString().trim() : "");
		}
		return labels;
	}

	/** Whether the demo meter animation (MeterPoller) is running. */
	private static boolean demoMetersRun() {
		// Takes a snapshot of every thread's stack: true if some thread is inside
		// MeterPoller.pollMeters at the moment of the snapshot.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("app.osc.MeterPoller") && frame.getMethodName().equals("pollMeters")) {
					return true;
				}
			}
		}
		return false;
	}
}
