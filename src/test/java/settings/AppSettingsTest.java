/*
 * Each test starts the app through a host, opens the app settings from the main screen and changes
 * one setting with the user-action helpers. It then checks the effect on the screen that uses the
 * setting, in the shared preferences that hold it, and, where a restart is part of the test, on
 * the freshly started app. The host field lets the @After method close every activity of whichever
 * host the test made. Settings are found by preference key, and dialogs through Robolectric's
 * latest-dialog shadow.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static settings.UserActions.click;
import static settings.UserActions.keepsScreenOn;
import static settings.UserActions.open;
import static settings.UserActions.retype;
import static settings.UserActions.startApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The app settings screen, opened with the status bar's settings icon: each setting is changed there
 * and seen where the app uses it, and after a restart where it is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {

    /**
     * Set by each test; it is null only if a test fails before making one.
     */
    private AppHost host;

    @After
    public void endProcess() {
        if (host != null) {
            host.closeAll();
        }
    }

    @Test
    public void mcaGroupNameIsFilteredShownOnTheMcaPageAndSavedWithThePresets() throws Exception {
        host = new AppHost(false);
        Activity main = startApp(host);
        // The main screen shows its default group label before the settings are opened.
        assertTrue(host.waitFor(3000, () -> shows(host.top(), "ME")));
        PreferenceActivity settings = open(host, main, false);

        click(host, settings, "mca1_name_editor");
        EditTextPreference editor = (EditTextPreference) settings.findPreference("mca1_name_editor");
        // A double quote brings a toast and is dropped, and the rest is cut to 12 characters;
        // "Drums A & Ke" has exactly 12.
        retype(editor.getEditText(), "Drums \"A\" & Keys 99");
        assertEquals("The character '\"' is not allowed in a name", ShadowToast.getTextOfLatestToast());
        assertEquals("Drums A & Ke", editor.getEditText().getText().toString());
        // Only the positive button saves the text, after which the summary shows it.
        UserActions.clickButton(host, (AlertDialog) editor.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Drums A & Ke", editor.getSummary());

        host.back(main);
        // Back on the main screen, the new name replaces the default label.
        assertTrue(host.waitFor(3000, () -> shows(host.top(), "Drums A & Ke")));
        host.closeAll();
        // The demo-mode assignments preferences hold the name under mca_nickname_0 for
        // mca1_name_editor; the null default makes a missing key fail.
        assertEquals("Drums A & Ke", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mgeu_android_control_app_phone_assignments_demo_mode", 0).getString("mca_nickname_0", null));

        // A fresh start must read the saved name back.
        startApp(host);
        assertTrue(host.waitFor(3000, () -> shows(host.top(), "Drums A & Ke")));
    }

    @Test
    public void presetAutoSaveIsStoredWhereTheMainScreenReadsIt() throws Exception {
        // The mixer serves the live case and is closed in finally.
        StandInMixer standIn = AppHost.startMixer();
        try {
            // A named preset is in use, live: the only case where auto-save can be switched.
            AppHost.console(false, AppHost.MIXER_IP);
            // The assignment file and its id list are written before the app starts, and that file
            // gets a preset_name, so the app finds a named preset in use.
            AppHost.globalPreferences().edit().putString("assignment_file", "mgeu_android_control_app_phone_assignments_00000001")
                    .putString("assignment_file_ids", "[1]").commit();
            RuntimeEnvironment.getApplication().getSharedPreferences("mgeu_android_control_app_phone_assignments_00000001", 0)
                    .edit().putString("preset_name", "Band").commit();
            host = new AppHost(false);
            Activity main = startApp(host);
            PreferenceActivity settings = open(host, main, false);
            CheckBoxPreference autoSave = (CheckBoxPreference) settings.findPreference("mca_preset_auto_save_state");
            assertTrue(autoSave.isEnabled());
            // Checked with nothing stored, so auto-save defaults to on.
            assertTrue(autoSave.isChecked());

            click(host, settings, "mca_preset_auto_save_state");
            assertFalse(autoSave.isChecked());
            // The read uses a default of true, so false proves the click wrote the key.
            assertFalse(AppHost.globalPreferences().getBoolean("mca_preset_auto_save", true));

            host.back(main);
            host.closeAll();
            // After a restart the setting must still be enabled and read unchecked from storage.
            main = startApp(host);
            settings = open(host, main, false);
            autoSave = (CheckBoxPreference) settings.findPreference("mca_preset_auto_save_state");
            UserActions.show(settings, "mca_preset_auto_save_state");
            assertTrue(autoSave.isEnabled());
            assertFalse(autoSave.isChecked());
        } finally {
            standIn.close();
        }
    }

    @Test
    public void orientationLockHoldsTheMainScreenAndSurvivesARestart() throws Exception {
        // The host starts in landscape, and ticking the lock then shows Landscape as its summary
        // and requests it on main.
        host = new AppHost(true);
        Activity main = startApp(host);
        PreferenceActivity settings = open(host, main, false);

        click(host, settings, "orientation_lock_state");
        CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("orientation_lock_state");
        assertTrue(lock.isChecked());
        assertEquals("Landscape", lock.getSummaryOn());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        host.back(main);
        // Turning the device upright must leave the locked screen landscape; the 1.5 s run gives
        // the configuration change time to happen.
        host.turnDevice(false);
        host.run(1500);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, host.top().getResources().getConfiguration().orientation);

        host.closeAll();
        main = startApp(host);
        // After a restart the lock is applied from storage at start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        settings = open(host, main, false);
        UserActions.show(settings, "orientation_lock_state");
        lock = (CheckBoxPreference) settings.findPreference("orientation_lock_state");
        assertTrue(lock.isChecked());
        assertEquals("Landscape", lock.getSummaryOn());
    }

    @Test
    public void keepScreenOnReachesTheMainScreenAndSurvivesARestart() throws Exception {
        host = new AppHost(false);
        Activity main = startApp(host);
        // Off by default.
        assertFalse(keepsScreenOn(main));
        PreferenceActivity settings = open(host, main, false);

        click(host, settings, "screen_lock_state");
        assertTrue(((CheckBoxPreference) settings.findPreference("screen_lock_state")).isChecked());
        // Once ticked, the settings screen itself keeps the screen on, not only the main screen.
        assertTrue(keepsScreenOn(settings));

        host.back(main);
        assertTrue(keepsScreenOn(main));
        host.closeAll();
        main = startApp(host);
        assertTrue(keepsScreenOn(main));
    }

    @Test
    public void aboutDialogShowsVersionModelsAndFirmware() throws Exception {
        host = new AppHost(false);
        Activity main = startApp(host);
        PreferenceActivity settings = open(host, main, false);

        click(host, settings, "about_dialog");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About this app", UserActions.title(about));
        // Version and firmware are compared exactly, while the model list is only checked for
        // containing the expected code.
        assertEquals("1.0", text(about, com.velrario.android.control.app.xairq.R.id.app_version));
        assertTrue(text(about, com.velrario.android.control.app.xairq.R.id.supported_console_models).contains("XR18"));
        assertEquals("1.16", text(about, com.velrario.android.control.app.xairq.R.id.required_console_version));
    }

    @Test
    public void contextMenuOfTheSettingsListIsBuiltWithoutACrash() throws Exception {
        host = new AppHost(false);
        PreferenceActivity settings = open(host, startApp(host), false);

        // what a long press on the list does when its row leaves the press to the context menu
        settings.getListView().showContextMenu();
        // 300 ms of looper time lets the menu be built; the settings must still be on top and not
        // finishing.
        host.run(300);
        assertFalse(settings.isFinishing());
        assertEquals(settings, host.top());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Whether a shown text of the activity reads the given text (labels may be padded). */
    static boolean shows(Activity activity, String text) {
        // An exact match against every text under the decor view.
        return AppHost.texts(activity.getWindow().getDecorView()).contains(text);
    }
}
