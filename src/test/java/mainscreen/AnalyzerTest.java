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
 * for each parameter mode of its menu.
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
			Activity analyzer = s.host.run(1000);
			assertTrue(analyzer instanceof AnalyzerActivity);
			// Continuous fader queries: each answer is timed, none is dropped.
			assertTrue(s.host.waitFor(5000, () -> shows(analyzer, "Param State: CONTINUE")
					&& shows(analyzer, "\\|-- AVG resp time: \\d+ ms") && shows(analyzer, "\\|-- DROPs total / SPOTs: 1 / [1-9]\\d* => 1 / \\d+")));

			// Spot queries: one query, then the same one again only after the drop timeout.
			shadowOf(analyzer).clickMenuItem(R.id.menue_analyzer_param_spot);
			assertTrue(s.host.waitFor(6000, () -> shows(analyzer, "Param State: SPOT")
					&& shows(analyzer, "\\|-- DROPs total / SPOTs: [1-9]\\d* / [1-9]\\d* => 1 / \\d+")));
		} finally {
			s.close();
		}
	}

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
