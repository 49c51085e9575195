package dialogs;

import android.content.Context;

/**
 * Work handed to UiThreadRunner; which and args are passed through unchanged.
 */
public interface UiAction {
    /**
     *
     * @param context The context in which the action runs.
     * @param which A descriptor, which indicates the predefined action to be executed.
     * @param args Additional arguments, which may or may not be needed in order to evaluate the
     *             operation.
     */
    void onRun (Context context, int which, Object... args);
}
