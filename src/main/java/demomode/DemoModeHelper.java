/*
 * Connects a demo mode preference to ConnectivityTracker. createChangeListener stores the state
 * listener and returns a change listener that updates the tracker, saves the setting and calls
 * refresh. refresh posts the tracker's current state to that listener on the UI thread.
 * showDetails posts the reset dialog through the same runner and handler.
 */
package demomode;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;

import dialogs.UiAction;
import dialogs.UiThreadRunner;

import wifi.ConnectivityTracker;

/**
 * Behaviour shared by the demo mode switch and check box. Demo mode itself is held by
 * ConnectivityTracker (isAvailable); a change is also stored under "demo_mode" in the global
 * preferences, where the main screen reads it at start. The helper must be built on the UI thread,
 * whose handler it keeps.
 */
public class DemoModeHelper {

	private final ConnectivityTracker demoSettings = ConnectivityTracker.getInstance();
	private final UiThreadRunner uiRunner = new UiThreadRunner();
	private final Handler handler = new Handler();
	private final Context context;
	/**
	 * Set by createChangeListener; refresh does nothing before that.
	 */
	private DemoModeStateListener listener = null;

	public DemoModeHelper(Context context) {
		this.context = context;
	}

	/**
	 * Hands the current state to the listener on the UI thread: demo mode on or off, and whether
	 * the user may change it. Forced demo mode (a missing system service or a socket error) cannot
	 * be left.
	 */
	public void refresh() {
		// The tracker is read inside the posted action, not before posting, so the listener gets
		// the values that hold when the action runs.
		uiRunner.runOnUi(new UiAction() {
			@Override
			public void onRun(Context uiContext, int which, Object... args) {
				if (listener != null) {
					listener.applyState(demoSettings.isAvailable(), !demoSettings.isAvailabilityForced());
				}
			}
		}, null, handler, context, -1);
	}

	/**
	 * The returned listener switches demo mode in the tracker, which notifies the Wi-Fi monitor's
	 * listeners, and stores the result. The shown state is then taken from the tracker again.
	 */
	public Preference.OnPreferenceChangeListener createChangeListener(DemoModeStateListener stateListener) {
		listener = stateListener;

		return new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					demoSettings.updateEnabled((Boolean) newValue, false, false);
					DemoResetDialog.saveDemoMode(context);
					refresh();
					// Returning true lets the preference accept newValue. The action that refresh
					// posted then sets the checked and enabled state again from the tracker.
					return true;
				}
				// Values that are not Boolean are refused.
				return false;
			}
		};
	}

	/**
	 * Opens the demo reset dialog; the context must be an Activity for the dialog to show.
	 */
	public void showDetails() {
		uiRunner.runOnUi(new DemoResetDialog(), null, handler, context, -1);
	}
}
