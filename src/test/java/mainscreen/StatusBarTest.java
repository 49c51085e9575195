/*
 * Drives the demo landscape main screen through its status bar. First the connection and settings
 * icons are each opened and closed with back. Then a second pair of taps lands together, to show
 * that a tap inside the one-second window starts nothing. Last comes the bus strip's selection
 * dialog: picking the first row and confirming must store bus 1 in the global preferences, rename
 * the strip and make the pages redraw for that bus. Each host.run advances the looper, and its
 * result is checked as the screen then on top.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.preferences.ui.appsettings.ActivityPreferenceAppSettings;
import com.velrario.android.control.preferences.ui.connectionsettings.ActivityPreferenceConnection;

import java.util.Arrays;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The status bar in demo mode (landscape): its icons open the connection and the app settings
 * (taps less than a second apart count once), the bus strip shows the selected mix bus and opens
 * the bus selection, and a chosen bus is stored and followed by the pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusBarTest {

	@Test
	public void iconsOpenTheSettingsAndTheBusStripSelectsTheBus() throws Exception {
		MainScreen s = MainScreen.demo(true);
		Activity main = s.main;
		// The strip's texts come in view order: the two bus numbers, the L and R marks, then each
		// bus's name.
		View strip = s.view(R.id.status_bar_scribble_strip_container);
		// The demo selects bus 4, linked with bus 3: the strip names the pair, and the pages show
		// the pan row of the linked pair.
		assertEquals(Arrays.asList("3", "4", "L", "R", "IEM Keys", "IEM Keys"), AppHost.texts(strip));
		View panRow = s.view(R.id.jalrator_pan_sel_container);
		assertTrue(panRow.isShown());

		AppHost.tap(s.view(R.id.status_bar_connection_button));
		// One second of looper time lets the started connection settings come up.
		assertTrue(s.host.run(1000) instanceof ActivityPreferenceConnection);
		s.host.back(main);
		// The 1100 ms run goes just past the one-second window, so the next tap is not swallowed
		// as a repeat.
		s.host.run(1100);

		// Settings, then connection at once: only the first tap opens a screen.
		AppHost.tap(main.findViewById(R.id.status_bar_settings_button));
		AppHost.tap(main.findViewById(R.id.status_bar_connection_button));
		assertTrue(s.host.run(1000) instanceof ActivityPreferenceAppSettings);
		// Robolectric records no further start from main, so the connection tap, within a second
		// of the settings tap, was dropped.
		assertNull(shadowOf(main).getNextStartedActivity());
		s.host.back(main);
		s.host.run(1100);

		// The bus strip opens the bus selection with the six buses by name.
		View capOfChannel1 = s.view(R.id.jalrator_input_controls_container).findViewById(R.id.jalrator_single_fader_control_capcontrol);
		// Y position of channel 1's fader cap while bus 4 is selected; a larger Y later means the
		// cap sits lower.
		float capAtBus4 = capOfChannel1.getY();
		strip.performClick();
		s.host.run(500);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View table = dialog.findViewById(R.id.alberix_selection_table);
		// Name and number pairs for buses 1 to 6, read row by row.
		assertEquals(Arrays.asList("Vox Mon", "1", "Bass Mon", "2", "IEM Keys", "3", "IEM Keys", "4", "Drum Mon", "5", "Bus 6", "6"),
				AppHost.texts(table));
		// Walks table, then child 0, then child 0 to the first row; its first cell's first child
		// is the entry listed first (Vox Mon, 1).
		ViewGroup firstRow = (ViewGroup) ((ViewGroup) ((ViewGroup) table).getChildAt(0)).getChildAt(0);
		AppHost.tap(((ViewGroup) firstRow.getChildAt(0)).getChildAt(0));
		// The choice takes effect only through the positive button, after which the dialog closes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.host.run(1000);
		assertFalse(dialog.isShowing());

		// Bus 1 is stored and shown; the pages follow: no pan row (bus 1 is not linked), and
		// channel 1's fader shows its send to bus 1 (none in the demo) instead of bus 3.
		assertEquals(1, AppHost.globalPreferences().getInt("alberix_selection", -1));
		assertEquals(Arrays.asList("1", "Vox Mon"), AppHost.texts(strip));
		// Both conditions are checked in one poll of up to 3 s, since the pages redraw after the
		// selection changes.
		assertTrue(s.host.waitFor(3000, () -> !panRow.isShown() && capOfChannel1.getY() > capAtBus4));
	}
}
