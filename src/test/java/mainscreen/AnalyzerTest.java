/*
 * Starts the analyzer activity over a live main screen and waits until its text shows the
 * continuous and then the spot query statistics. It then lowers the drop timeout until fader
 * queries stop reaching the mixer. Each check either reads the analyzer's visible lines through
 * shows or counts the addresses the mixer received through faderQueries.
 */
package mainscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velrario.android.control.app.xairq.R;

import analyzer.AnalyzerActivity;

import java.util.List;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The analyzer screen, started directly (the main screen's menu entry is hidden by design), against
 * the stand-in mixer: once its connection is up it shows the fader-query response times and drops
 * for each parameter mode of its menu, and it stops the queries when drop detection is turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyzerTest {

	@Test
	public void analyzerShowsResponseTimesAndDrops() throws Exception {
		MainScreen s = MainScreen.live(false);
		try {
			s.main.startActivity(new Intent(s.main, AnalyzerActivity.class));
			// run returns the activity on top after the given time, which must be the one just
			// started.
			Activity analyzer = s.host.run(1000);
			assertTrue(analyzer instanceof AnalyzerActivity);
			// Continuous fader queries: each answer is timed, none is dropped.
			assertTrue(s.host.waitFor(5000, () -> shows(analyzer, "Param State: CONTINUE")
					&& shows(analyzer, "\\|-- AVG resp time: \\d+ ms") && shows(analyzer, "\\|-- DROPs total / SPOTs: 1 / [1-9]\\d* => 1 / \\d+")));

			// Spot queries: one query, then the next one a second after each answer, none dropped.
			shadowOf(analyzer).clickMenuItem(R.id.menue_analyzer_param_spot);
			assertTrue(s.host.waitFor(6000, () -> shows(analyzer, "Param State: SPOT")
					&& shows(analyzer, "\\|-- DROPs total / SPOTs: [1-9]\\d* / [1-9]\\d* => 1 / \\d+")));
			// This pattern requires at least five spots, so several one-second spot cycles must
			// have passed.
			assertTrue(s.host.waitFor(15000, () -> shows(analyzer, "\\|-- DROPs total / SPOTs: 1 / ([5-9]|\\d\\d+) => 1 / \\d+")));

			// The drop timeout goes from 3000 ms to 2000, 1000, then below 1000, which turns detection off.
			for (int i = 0; i < 3; i++) {
				shadowOf(analyzer).clickMenuItem(R.id.menu_analyzer_droptimeout_dec);
			}
			// The pause lets queries already in flight settle. After it, fewer than five fader
			// messages in the next second count as stopped.
			s.host.run(1500);
			int before = faderQueries(s);
			s.host.run(1000);
			assertTrue("fader queries still sent", faderQueries(s) - before < 5);
		} finally {
			s.close();
		}
	}

	/**
	 * Counts every fader message the mixer has received so far, so callers compare two counts
	 * rather than read one.
	 */
	private static int faderQueries(MainScreen s) {
		int count = 0;
		for (String message : s.mixer.received()) {
			if (message.matches("/ch/\\d\\d/mix/fader.*")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The regex must match a whole visible line, because String.matches anchors both ends.
	 */
	private static boolean shows(Activity analyzer, String regex) {
		List<String> lines = AppHost.texts(analyzer.getWindow().getDecorView());
		for (String line : lines) {
			if (line.matches(regex)) {
				return true;
			}
		}
		return false;
	}
}
