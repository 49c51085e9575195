/*
 * Takes one main screen to the connection settings and back, then through four turns of the device
 * with swipes in between, then assigns a channel to an MCA group. After each step it checks the
 * page in view and the mixer's subscriptions. The page checks go through AppHost.onPage on
 * whichever activity is on top. The last check reads the presets the app writes when closeAll
 * stops it.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.android.control.app.xairq.R;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Against the stand-in mixer: leaving the main screen for the settings and coming back, or turning
 * the device, keeps the page in view in each orientation; stopping the app saves the MCA presets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaveAndTurnTest {

	@Test
	public void pageInViewSurvivesLeavingAndTurningAndStoppingSavesThePresets() throws Exception {
		MainScreen s = MainScreen.live(false);
		try {
			Activity main = s.main;
			// Page 1 of the portrait pager is the master page, whose control subscribes as MbMar.
			s.swipe(main.findViewById(R.id.viewpager_portrait), true);
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(s.host.top(), R.id.viewpager_portrait, 1)));

			// To the connection settings and back: the master page is still in view and runs.
			AppHost.tap(main.findViewById(R.id.status_bar_connection_button));
			s.host.run(1000);
			s.host.cover(main);
			s.host.back(main);
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(main, R.id.viewpager_portrait, 1) && s.subscribed("MbMar")));

			// Turned: landscape starts on its first page; its third page and the portrait master page
			// are kept across the turns.
			s.host.turnDevice(true);
			s.host.showWindow();
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(s.host.top(), R.id.viewpager_landscape, 0)));
			s.swipe(s.host.top().findViewById(R.id.viewpager_landscape), true);
			s.swipe(s.host.top().findViewById(R.id.viewpager_landscape), true);
			// Two swipes from page 0 reach page 2.
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(s.host.top(), R.id.viewpager_landscape, 2)));
			s.host.turnDevice(false);
			s.host.showWindow();
			// Back in portrait, the master page from before the turn is shown again and
			// subscribed.
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(s.host.top(), R.id.viewpager_portrait, 1) && s.subscribed("MbMar")));
			s.host.turnDevice(true);
			s.host.showWindow();
			// The landscape page 2 reached before is kept across a stretch in portrait as well.
			assertTrue(s.host.waitFor(3000, () -> AppHost.onPage(s.host.top(), R.id.viewpager_landscape, 2)));
			s.host.turnDevice(false);
			Activity portrait = s.host.showWindow();
			s.host.run(1000);

			// MCA 2 gets channel 5; stopping the app writes it to the presets.
			s.swipe(portrait.findViewById(R.id.viewpager_portrait), false);
			AppHost.tap(portrait.findViewById(R.id.mcafader_mca2_selectbutton));
			View table = portrait.findViewById(R.id.mcafader_ass_table);
			assertTrue(s.host.waitFor(5000, () -> AppHost.texts(table).contains("Ch 05")));
			// The second row of the table's first child. Its first cell must be channel 5, since
			// that is what the presets hold afterwards.
			ViewGroup secondRow = (ViewGroup) ((ViewGroup) ((ViewGroup) table).getChildAt(0)).getChildAt(1);
			AppHost.tap(secondRow.getChildAt(0));
			s.host.run(300);
			// Tapping the select button again closes the table with the choice applied.
			AppHost.tap(portrait.findViewById(R.id.mcafader_mca2_selectbutton));
			assertTrue(s.host.waitFor(3000, () -> !table.isShown()));
			SharedPreferences presets = RuntimeEnvironment.getApplication().getSharedPreferences("mgeu_android_control_app_phone_assignments", 0);
			// Not stored before the stop, so the stored value can only come from closeAll.
			assertNull(presets.getString("mca_assignment_1_0", null));
			s.host.closeAll();
			assertEquals("/ch/05", presets.getString("mca_assignment_1_0", null));
		} finally {
			s.close();
		}
	}
}
