/*
 * Shows the two connection-failure dialogs on the UI thread through UiThreadRunner, each with a
 * positive action and a negative one that calls MainActivity.exitApp. Only the connection error
 * dialog is kept in the static currentDialog, which dismissCurrent cancels and clearCurrent merely
 * forgets. The demo mode dialog's positive button asks the connectivity tracker to force
 * availability and passes the result to the WifiMonitor listeners.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import com.velrario.android.control.app.xairq.R;

import app.wifi.control.WifiMonitor;
import wifi.ConnectivityTracker;

/**
 * Common dialog functionality
 *
 */
public class DialogHelper {

    /**
     * Holds at most one dialog; a new connection error dialog replaces the reference without
     * cancelling the previous dialog.
     */
    private static AlertDialog currentDialog;

    public static void dismissCurrent() {
        if (currentDialog != null) {
            // cancel fires any cancel listener before dismissing the dialog; clearing the field
            // makes a second call do nothing.
            currentDialog.cancel();
            currentDialog = null;
        }
    }

    /**
     * Forgets the dialog without cancelling it, so a later dismissCurrent leaves it showing.
     */
    public static void clearCurrent() {
        currentDialog = null;
    }

    /**
     * Shows the error dialog when a connection to the mixing console can not be established;
     * confirming it restarts the activity
     */
    public static void showConnectionError(final Activity activity) {

        // A null activity shows nothing. With an activity present, the runner posts through
        // activity.runOnUiThread and the null handler is never used.
        if(activity != null) {
            final UiThreadRunner runner = new UiThreadRunner();
            runner.runOnUi(new UiAction() {
                @Override
                public void onRun(Context context, int which, Object... args) {
                    // Any Throwable raised while building or showing the dialog lands in the empty
                    // catch, leaving no dialog and no exit.
                    try {
                        final Resources res = activity.getResources();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(R.drawable.od_jd_dia_error);
                        builder.setTitle(res.getString(R.string.preference_ip_address_console_errordialog_title));

                        builder.setMessage(res.getString(R.string.preference_ip_address_console_errordialog_confirm_message));
                        builder.setPositiveButton(res.getString(R.string.preference_ip_address_console_errordialog_confirm_button_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // restart the activity; recreate keeps its intent and destroys
                                // this instance before the new one is created, so this one's
                                // teardown cannot reach what the new one shares.
                                activity.recreate();
                            }
                        });
                        builder.setNegativeButton(res.getString(R.string.preference_ip_address_console_errordialog_button_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                MainActivity.exitApp();
                            }
                        });

                        // Stored so dismissCurrent can cancel it later.
                        currentDialog = builder.create();
                        currentDialog.show();
                    } catch (Throwable th) {
                    }
                }
            }, activity, null, null, -1);

        };
    }
    /**
     * Shows the demo mode error dialog when a connection to the mixing console can not be established
     */
    public static void showDemoModeError(final Activity activity) {


        // There is no null check here: a null activity reaches runOnUi together with a null
        // handler, which throws IllegalArgumentException.
        final UiThreadRunner runner = new UiThreadRunner();
        runner.runOnUi(new UiAction() {
            @Override
            public void onRun(Context context, int which, Object... args) {
                try {
                    final Resources res = activity.getResources();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setIcon(R.drawable.od_jd_dia_error);
                    builder.setTitle(res.getString(R.string.preference_ip_address_console_errordialog_title));

                    builder.setMessage(res.getString(R.string.preference_ip_address_console_errordialog_demo_mode_message));
                    builder.setPositiveButton(res.getString(R.string.preference_ip_address_console_errordialog_demo_mode_button_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result of forceAvailable is broadcast to the WifiMonitor
                            // listeners, and the dialog closes through the builder's default
                            // button handling.
                            WifiMonitor.notifyListeners(ConnectivityTracker.getInstance().forceAvailable());
                        }
                    });
                    builder.setNegativeButton(res.getString(R.string.preference_ip_address_console_errordialog_button_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.exitApp();
                        }
                    });
                    // This dialog is not stored in currentDialog, so dismissCurrent cannot cancel
                    // it.
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Throwable th) {
                    // Unlike the connection error dialog, a failure here exits the app instead of
                    // doing nothing.
                    MainActivity.exitApp();
                }
            }
        }, activity, null, null, -1);
    }
}
