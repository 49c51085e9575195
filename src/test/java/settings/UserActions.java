/*
 * Imitates a person on the settings screens for the settings tests: it starts the app, opens a
 * settings screen from the status bar, finds, taps and long-presses rows, types into fields, and
 * reads titles and summaries. Most actions then run the AppHost for a set time, so what the tap or
 * keypress sets off has finished before the caller asserts. startApp has to come first, open needs
 * the main screen it returns, and the row helpers need the screen that open returns.
 */
package settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import java.lang.reflect.Field;

import app.screen.OrientationController;
import appcore.AppComponents;
import launcher.AppHost;

import org.robolectric.shadows.ShadowLooper;

/** What the person does on the settings screens, for the settings tests. */
final class UserActions {

    /**
     * Static helpers only; never instantiated.
     */
    private UserActions() {
    }

    /**
     * Starts the app from the launcher, as in a new process, and waits for the main screen. The tests of
     * a class share one process, where what the start reads from storage would still be in memory: the
     * count of MainActivity creations (only the first loads the presets and MCA assignments) and the
     * orientation module. Both start again from their initial values here, as in a new process.
     */
    static Activity startApp(AppHost host) throws Exception {
        // createCount is a static field of the class named by AppHost.MAIN, so it keeps its value
        // between starts in one process; setting it back to 0 through reflection makes the next
        // creation count as the first.
        Field createCount = Class.forName(AppHost.MAIN).getDeclaredField("createCount");
        createCount.setAccessible(true);
        createCount.setInt(null, 0);
        // Only when an earlier start in this process has already set up the application; on the
        // first start the module is not there yet and is fresh anyway.
        if (ControlApplication.isInitialized()) {
            // A new controller has the initial lock and mode, which are copied onto the live
            // module the event bus holds.
            OrientationController initial = new OrientationController();
            OrientationController orientation = AppComponents.getInstance().getEventBus().findModule(OrientationController.class);
            orientation.setLocked(initial.isLocked());
            orientation.setOrientationMode(initial.getOrientationMode());
        }
        host.launchMain();
        // Runs the host for 1.2 s and returns the top activity, which callers take to be the main
        // screen.
        return host.run(1200);
    }

    /**
     * Taps the status bar's settings (SETUP) or connection icon and waits for the screen it opens, which
     * covers the main screen (stopped below it) and gets the window focus.
     */
    static PreferenceActivity open(AppHost host, Activity main, boolean connection) throws Exception {
        // The flag picks the connection icon (true) or the settings icon (false).
        AppHost.tap(main.findViewById(connection ? R.id.status_bar_connection_button : R.id.status_bar_settings_button));
        // The 1 s run gives the tap time to start the new screen; its result is the activity now
        // on top.
        Activity top = host.run(1000);
        if (!(top instanceof PreferenceActivity)) {
            throw new AssertionError("no settings screen opened: " + top);
        }
        // Stops the main screen below it and gives the settings screen focus, as on a device,
        // before the short run lets both take effect.
        host.cover(main);
        host.focus();
        host.run(300);
        return (PreferenceActivity) top;
    }

    /** Scrolls the row of the given preference into view and returns its position in the list. */
    static int show(PreferenceActivity screen, String key) {
        // Adapter positions include every row, Preference or not, and match the ListView's item
        // positions; a key that matches no Preference fails the test with an AssertionError.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.setSelection(i);
                // Idling the main looper lays the list out, so the row's view exists once this
                // returns.
                ShadowLooper.idleMainLooper();
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a row of a settings screen. */
    static void click(AppHost host, PreferenceActivity screen, String key) throws Exception {
        int i = show(screen, key);
        ListView list = screen.getListView();
        // The ListView only holds views for visible rows, so the child index is the position minus
        // the first visible one; show() put the row in view first.
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        host.run(300);
    }

    /** Presses a row of a settings screen for a second. */
    static void longPress(AppHost host, PreferenceActivity screen, String key) throws Exception {
        int i = show(screen, key);
        ListView list = screen.getListView();
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // The touch goes at the row's centre, within its bounds.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share the down time t; the host runs a full second between them, longer than
        // the platform's long-press timeout, so the row counts as held rather than tapped.
        host.run(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.run(300);
    }

    /** Types the text key by key at the cursor, through the field's input connection as a keyboard does. */
    static void type(EditText field, String text) {
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        for (char c : text.toCharArray()) {
            // A newCursorPosition of 1 puts the cursor after each committed character, so the
            // characters follow one another in order.
            keyboard.commitText(String.valueOf(c), 1);
        }
    }

    /** Selects all of the field's text and types the given text over it. */
    static void retype(EditText field, String text) {
        // With all text selected, the first committed character replaces it and the rest follow.
        field.selectAll();
        type(field, text);
    }

    static Preference row(PreferenceActivity screen, String key) {
        return screen.findPreference(key);
    }

    static String summary(PreferenceActivity screen, String key) {
        // String.valueOf turns a null summary into "null", so callers can use contains or
        // startsWith without a NullPointerException.
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    static String title(Dialog dialog) {
        // The dialog's title view is found by its framework id "alertTitle", looked up by name at
        // run time.
        TextView title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return title.getText().toString();
    }

    static AlertDialog clickButton(AppHost host, AlertDialog dialog, int which) throws Exception {
        // After the click, the run lets the button's action finish, focus goes back to the window
        // under the dialog, and a second run settles it; the same dialog is returned so callers
        // can chain.
        dialog.getButton(which).performClick();
        host.run(300);
        host.focus();
        host.run(300);
        return dialog;
    }

    static boolean keepsScreenOn(Activity activity) {
        // True only when the window keeps the FLAG_KEEP_SCREEN_ON bit.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
