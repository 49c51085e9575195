/*
 * Drives the connection settings screen as a person would, against a local mixer that each test
 * starts or leaves off, and checks what the rows show, store and hold. Each test builds its own
 * AppHost and mostly starts the app through UserActions.startApp and opens the screen with
 * UserActions.open. Stored preferences and static state outlive a simulated restart, which is how
 * the restart tests check persistence. The host and any mixer are closed after every test, so each
 * test starts with no activities left and no mixer listening.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static settings.UserActions.click;
import static settings.UserActions.open;
import static settings.UserActions.retype;
import static settings.UserActions.startApp;
import static settings.UserActions.summary;
import static settings.UserActions.title;
import static settings.UserActions.type;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The connection settings screen, opened with the status bar's connection icon: the console address
 * dialog against the stand-in mixer, the console summary, demo mode and the Wi-Fi rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionSettingsTest {

    /**
     * The address the mixer answers on; the tests type it, wait for the connection on it and
     * expect it back in the summary and in storage.
     */
    private static final String MIXER = AppHost.MIXER_IP;
    /** This phone's own Wi-Fi address, and an address where no mixer answers. */
    private static final String PHONE = "127.0.0.99", NOBODY = "127.0.0.98";

    /**
     * Created fresh by each test; endProcess closes it, so it must be assigned before anything can
     * fail.
     */
    private AppHost host;
    /**
     * Left null by tests that never need an answering mixer; endProcess checks for that.
     */
    private StandInMixer standIn;

    /**
     * Runs after every test, even a failed one, so no activity or mixer leaks into the next test
     * in the same process.
     */
    @After
    public void endProcess() {
        if (host != null) {
            host.closeAll();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * Sets the phone's address and a stored console address (the false argument comes before the
     * address) before the start, so the main screen reads them when it comes up.
     */
    private Activity startLive(String consoleIp) throws Exception {
        AppHost.phoneAddress(PHONE);
        AppHost.console(false, consoleIp);
        return startApp(host);
    }

    @Test
    public void consoleAddressDialogChecksPingsRetriesAndConnects() throws Exception {
        host = new AppHost(false);
        // The stored console is NOBODY, so the dialog opens with that address and nothing answers
        // yet.
        PreferenceActivity settings = open(host, startLive(NOBODY), true);

        click(host, settings, "console_ip");
        EditTextPreference consoleIp = (EditTextPreference) settings.findPreference("console_ip");
        AlertDialog dialog = (AlertDialog) consoleIp.getDialog();
        EditText field = consoleIp.getEditText();
        Button connect = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(NOBODY, field.getText().toString());

        // An incomplete address: the field shows a format error and Connect stays disabled.
        retype(field, "127.0.0.");
        // The 300 ms run lets the dialog react to the typed text before the error and button are
        // read.
        host.run(300);
        assertEquals("Enter a valid IP address, e.g. 192.168.1.1", String.valueOf(field.getError()));
        assertFalse(connect.isEnabled());

        type(field, PHONE.substring(PHONE.lastIndexOf('.') + 1));
        host.run(300);
        assertEquals("This is the address of this device", String.valueOf(field.getError()));
        assertFalse(connect.isEnabled());

        // The stand-in is still off: no answer to /info, and the dialog keeps asking every 2 s.
        retype(field, MIXER);
        host.run(300);
        assertNull(field.getError());
        assertEquals("Connecting to " + MIXER + "…", title(dialog));
        // 4 s covers at least one 2 s retry, so the title has time to change from "Connecting" to
        // the no-answer text.
        host.waitFor(4000, () -> title(dialog).startsWith("No answer"));
        assertEquals("No answer from the mixer ", title(dialog));
        // The mixer starts while the dialog is still open; the next retry finds it without the
        // person doing anything.
        standIn = AppHost.startMixer();
        host.waitFor(5000, () -> title(dialog).startsWith("Ready"));
        assertEquals("Ready to connect: XR18, v1.16", title(dialog));
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());

        // Connect closes the dialog; the summary then moves to connected and the address is stored
        // for later starts.
        UserActions.clickButton(host, dialog, AlertDialog.BUTTON_POSITIVE);
        host.waitFor(5000, () -> summary(settings, "console_ip").contains("Status: connected"));
        assertEquals("IP address: " + MIXER + "\nStatus: connected\nMixer: XR18, v1.16", summary(settings, "console_ip"));
        assertEquals(MIXER, AppHost.globalPreferences().getString("connection_console_ip", null));
    }

    @Test
    public void consoleSummaryShowsAddressStateModelAndFirmware() throws Exception {
        host = new AppHost(false);
        standIn = AppHost.startMixer();
        Activity main = startLive(MIXER);
        // Waits until the tracker reports a live connection, so the summary read later shows the
        // connected state rather than an in-between one.
        host.waitFor(5000, () -> wifi.ConnectivityTracker.getInstance().getDeviceConnection().getStatus()
                == app.network2.DeviceConnection.ConnectionStatus.CONNECTED);
        PreferenceActivity settings = open(host, main, true);

        assertEquals("IP address: " + MIXER + "\nStatus: connected\nMixer: XR18, v1.16", summary(settings, "console_ip"));
    }

    @Test
    public void demoModeIsStoredWhereTheMainScreenReadsItAndLongPressOffersTheReset() throws Exception {
        host = new AppHost(false);
        standIn = AppHost.startMixer();
        // A console address is stored before the start, so this run connects to the mixer the test
        // started.
        AppHost.globalPreferences().edit().putString("connection_console_ip", MIXER).commit();
        Activity main = startApp(host);
        PreferenceActivity settings = open(host, main, true);
        TwoStatePreference demo = (TwoStatePreference) settings.findPreference("demo_mode");
        // Demo mode starts out checked here, which the later reset has to bring back.
        assertTrue(demo.isChecked());

        click(host, settings, "demo_mode");
        // Focus goes back to the settings window and the run lets the change settle before the
        // switch and storage are read.
        host.focus();
        host.run(300);
        assertFalse(demo.isChecked());
        assertFalse(AppHost.globalPreferences().getBoolean("demo_mode", true));

        // Back and closeAll end this run; startApp then starts a new one that reads demo mode from
        // storage.
        host.back(main);
        host.closeAll();
        PreferenceActivity again = open(host, startApp(host), true);
        demo = (TwoStatePreference) again.findPreference("demo_mode");
        // Demo mode is off, so the new run really connects; the wait lets that finish before the
        // summary is checked.
        host.waitFor(5000, () -> summary(again, "console_ip").contains("Status: connected"));
        assertTrue(summary(again, "console_ip"), summary(again, "console_ip").contains("Status: connected"));
        assertFalse(demo.isChecked());

        // The long press opens a dialog whose positive button is Reset; pressing it turns demo
        // mode back on in the switch, in storage and in the summary.
        UserActions.longPress(host, again, "demo_mode");
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        assertEquals("Reset", reset.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Default values", reset.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", reset.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        UserActions.clickButton(host, reset, AlertDialog.BUTTON_POSITIVE);
        assertTrue(demo.isChecked());
        assertTrue(AppHost.globalPreferences().getBoolean("demo_mode", false));
        assertTrue(summary(again, "console_ip").contains("Status: demo mode"));
    }

    @Test
    public void demoResetInVerboseModeResetsWithoutACrash() throws Exception {
        host = new AppHost(false);
        PreferenceActivity settings = open(host, startApp(host), true);
        // verboseMode is static and shared by every test in the process; the finally block resets
        // it even if the reset dialog fails.
        appcore.AppComponents.verboseMode = true;
        try {
            UserActions.longPress(host, settings, "demo_mode");
            UserActions.clickButton(host, (AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        } finally {
            appcore.AppComponents.verboseMode = false;
        }
        // Only the outcome is checked: with verbose mode on, the reset still switches demo mode
        // back on.
        assertTrue(((TwoStatePreference) settings.findPreference("demo_mode")).isChecked());
        assertTrue(AppHost.globalPreferences().getBoolean("demo_mode", false));
    }

    @Test
    public void wifiRowShowsTheNetworkAndOpensTheSystemWifiSettings() throws Exception {
        host = new AppHost(false);
        PreferenceActivity settings = open(host, startApp(host), true);

        // The summary holds three lines: network name, state and a signal bar.
        assertEquals("Network: Stage\nConnected\nSignal: ...................|", summary(settings, "wifi_selection"));
        // Tapped without running the app on: the host would take the started intent away.
        android.widget.ListView list = settings.getListView();
        int row = UserActions.show(settings, "wifi_selection");
        // The row is tapped directly rather than through click(), which would run the host
        // afterwards.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        // peekNextStartedActivity reads the started intent without removing it.
        Intent opened = shadowOf(settings).peekNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened.getAction());
    }

    @Test
    public void lockToThisWifiStoresTheNetworkAndSurvivesARestart() throws Exception {
        host = new AppHost(false);
        Activity main = startApp(host);
        PreferenceActivity settings = open(host, main, true);

        // Checking the lock stores the current network name under wifi_name_to_lock and shows it
        // in the checked summary.
        click(host, settings, "wifi_lock_state");
        CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("wifi_lock_state");
        assertTrue(lock.isChecked());
        assertEquals("Stays on Stage", lock.getSummaryOn());
        assertEquals("Stage", AppHost.globalPreferences().getString("wifi_name_to_lock", null));

        // After a full close and a new start, the box and its summary come back from storage.
        host.back(main);
        host.closeAll();
        settings = open(host, startApp(host), true);
        lock = (CheckBoxPreference) settings.findPreference("wifi_lock_state");
        assertTrue(lock.isChecked());
        assertEquals("Stays on Stage", lock.getSummaryOn());
    }

    @Test
    public void keepWifiActiveHoldsAWifiLockUntilSwitchedOff() throws Exception {
        host = new AppHost(false);
        Activity main = startApp(host);
        PreferenceActivity settings = open(host, main, true);

        click(host, settings, "wifi_keep_active_state");
        // The shadow WifiManager counts held locks: one while the option is on.
        assertEquals(1, heldWifiLocks());
        host.back(main);
        host.closeAll();
        // Closing the app releases the lock even though the option stays stored as on.
        assertEquals(0, heldWifiLocks());

        main = startApp(host);
        // A new start takes the lock again straight from the stored option, before the settings
        // screen is opened.
        assertEquals(1, heldWifiLocks());
        settings = open(host, main, true);
        assertTrue(((CheckBoxPreference) settings.findPreference("wifi_keep_active_state")).isChecked());
        click(host, settings, "wifi_keep_active_state");
        // Unchecking releases it at once.
        assertEquals(0, heldWifiLocks());
    }

    @Test
    public void thisDeviceShowsThePhonesAddressAndSubnet() throws Exception {
        host = new AppHost(false);
        // The phone's address has to be set before the start, so the row reads it when the screen
        // is built.
        AppHost.phoneAddress(PHONE);
        PreferenceActivity settings = open(host, startApp(host), true);

        // Only the beginning of the summary is compared; the row's summary may continue after the
        // subnet line.
        assertTrue(summary(settings, "device_addresses").startsWith("IP address: " + PHONE + "\nSubnet mask: 255.255.255.0"));
    }

    /**
     * Reads the count from Robolectric's shadow of the application's WifiManager, which records
     * acquire and release calls.
     */
    private static int heldWifiLocks() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).getActiveLockCount();
    }
}
