/*
 * Runs a UiAction on the UI thread, through the activity when one is given and otherwise by
 * posting to the handler; with neither it throws IllegalArgumentException.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class UiThreadRunner {

    public synchronized void runOnUi(final UiAction action, final Activity activity,
                                     Handler handler, final Context context, final int which,
                                     final Object... args) {

        if (activity == null) {

            if (handler == null) {
                throw new IllegalArgumentException("There must be either an activity or a handler " +
                        "given, in order to execute the given implementaion from within the ui " +
                        "thread");

            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        action.onRun(context, which, args);
                    }
                });
            }

        } else {

            // The activity path passes the activity as the context and ignores the context
            // argument. runOnUiThread runs the action at once when already on the UI thread. The
            // lock covers only this scheduling, not the action itself.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    action.onRun(activity, which, args);
                }
            });

        }

    }
}
