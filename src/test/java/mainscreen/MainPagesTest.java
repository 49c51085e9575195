/*
 * Checks one live main screen page by page. It covers the MCA page's input table and group
 * creation, the swap of subscriptions when swiping to the bus master page and back, and the input
 * strips on the three landscape pages. Whether a page's control runs is judged only by the
 * subscription names the mixer holds, through MainScreen.subscribed.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrario.android.control.app.xairq.R;

import java.util.Arrays;
import java.util.List;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pages of the main screen against the stand-in mixer: the MCA page and the bus master page in
 * portrait, the three input pages in landscape; swiping brings a page into view and its control
 * (MainOutputControl "McaFd", TalkbackControl "MbMar") subscribes at the mixer while the page that
 * leaves stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPagesTest {

	@Test
	public void pagesShowTheirStripsAndTheOneInViewRuns() throws Exception {
		MainScreen s = MainScreen.live(false);
		try {
			// MCA page: a fresh mixer has no groups; MCA 1's button opens the table of the 21 inputs,
			// named as the mixer names them.
			assertFalse(s.host.waitFor(1500, () -> s.subscribed("McaFd")));
			AppHost.tap(s.view(R.id.mcafader_mca1_selectbutton));
			View table = s.view(R.id.mcafader_ass_table);
			// FX 4 is the last input, so its arrival means the table is filled.
			assertTrue(s.host.waitFor(5000, () -> AppHost.texts(table).contains("FX 4")));
			List<String> inputs = AppHost.texts(table);
			// 16 channels, Aux and 4 FX returns make 21.
			assertEquals(21, inputs.size());
			assertEquals(Arrays.asList("Ch 01", "Ch 02"), inputs.subList(0, 2));
			// The first row of the table's first child. Its first two cells are Ch 01 and Ch 02,
			// which become the two members of MCA 1.
			ViewGroup firstRow = (ViewGroup) ((ViewGroup) ((ViewGroup) table).getChildAt(0)).getChildAt(0);
			AppHost.tap(firstRow.getChildAt(0));
			AppHost.tap(firstRow.getChildAt(1));
			s.host.run(500);
			AppHost.tap(s.view(R.id.mcafader_mca1_selectbutton));
			// Back on the strips: MCA 1 is a group of two, and the MCA page's control subscribes its
			// levels on the selected bus.
			assertTrue(s.host.waitFor(5000, () -> !table.isShown() && s.subscribed("McaFd_MC1al")));
			TextView label = (TextView) ((ViewGroup) s.view(R.id.mcafader_mca_fader_controls)).getChildAt(0).findViewById(R.id.mca_label);
			assertEquals("MCA 1", label.getText().toString().trim());
			assertFalse(s.subscribed("MbMar"));

			// Swiping to the master page starts its control and stops the MCA page's one.
			s.swipe(s.view(R.id.viewpager_portrait), true);
			// Only one page's control runs at a time: the page swiped to subscribes and the page
			// left unsubscribes.
			assertTrue(s.host.waitFor(5000, () -> s.subscribed("MbMar") && !s.subscribed("McaFd")));
			assertTrue(s.view(R.id.mixbusmaster_fader_control).isShown());
			s.swipe(s.view(R.id.viewpager_portrait), false);
			assertTrue(s.host.waitFor(5000, () -> s.subscribed("McaFd") && !s.subscribed("MbMar")));

			// Landscape: three pages of input strips, 1-8, 9-16 and aux with the FX returns, named by
			// the mixer; the input control runs for all of them.
			s.host.turnDevice(true);
			Activity land = s.host.showWindow();
			s.host.run(1500);
			View pager = land.findViewById(R.id.viewpager_landscape);
			// The input control replaces the MCA one while landscape is shown.
			assertTrue(s.host.waitFor(5000, () -> s.subscribed("InpFd") && !s.subscribed("McaFd")));
			String[][] pages = {
					{"Ch 01", "Ch 02", "Ch 03", "Ch 04", "Ch 05", "Ch 06", "Ch 07", "Ch 08"},
					{"Ch 09", "Ch 10", "Ch 11", "Ch 12", "Ch 13", "Ch 14", "Ch 15", "Ch 16"},
					{"Aux", "FX 1", "FX 2", "FX 3", "FX 4"}};
			for (int page = 0; page < pages.length; page++) {
				final int p = page;
				// Each page's view is found by the tag FragmentPagerAdapter gives its fragments,
				// android:switcher:<pager id>:<position>.
				View content = land.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_landscape + ":" + page).getView();
				assertTrue("page " + page, s.host.waitFor(5000, () -> AppHost.onPage(land, R.id.viewpager_landscape, p)
						&& AppHost.texts(content).containsAll(Arrays.asList(pages[p]))));
				// No swipe after the last page.
				if (page < pages.length - 1) {
					s.swipe(pager, true);
				}
			}
		} finally {
			s.close();
		}
	}
}
