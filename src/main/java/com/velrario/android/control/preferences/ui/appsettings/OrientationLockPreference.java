/*
 * A checkbox that locks the screen orientation through the shared OrientationController. When it
 * is toggled, the listener works out the current orientation from the display size and rotation,
 * stores it in the controller when locking, writes the lock flag and mode to SharedPreferences,
 * re-syncs the checkbox and summaries, and sends event 6 with the computed mode. The listener is
 * set up, and the checked state read from the controller, each time the view is created.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.velrario.android.control.app.xairq.R;

import app.screen.OrientationController;
import appcore.AppComponents;
import events.EventBus;

public class OrientationLockPreference extends CheckBoxPreference {

	/**
	 * Holds the lock flag and orientation mode; the checkbox and the stored preferences are both
	 * set from it.
	 */
	private final OrientationController controller = AppComponents.getInstance().getEventBus().findModule(OrientationController.class);

	EventBus eventBus = AppComponents.getInstance().getEventBus();

	public OrientationLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The on summary comes from the controller's locked mode, with reversed modes treated like
	 * normal ones; the off summary comes from the current configuration. Any other value leaves
	 * the previous summary.
	 */
	private void updateSummaries() {
		switch (controller.getOrientationMode()) {
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			setSummaryOn(getContext().getResources().getString(R.string.preference_orientation_lock_setting_summary_landscape));
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			setSummaryOn(getContext().getResources().getString(R.string.preference_orientation_lock_setting_summary_portrait));
			break;
		}

		switch (getContext().getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setSummaryOff(getContext().getResources().getString(R.string.preference_orientation_lock_setting_summary_portrait));
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setSummaryOff(getContext().getResources().getString(R.string.preference_orientation_lock_setting_summary_landscape));
			break;
		}

	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The framework stores nothing; the state lives in the controller and the keys written by
		// the listener.
		setPersistent(false);
		// Display and metrics are captured once and reused, and the metrics are refreshed on each
		// change.
		final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					boolean isChecked = ((Boolean) newValue).booleanValue();
					controller.setLocked(isChecked);
					
					final SharedPreferences prefs = OrientationLockPreference.this.getContext().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);
					display.getMetrics(metrics);

					int rot = display.getRotation();
					SharedPreferences.Editor edit = prefs.edit();
					// A square screen counts as landscape because the width must be strictly
					// smaller than the height.
					boolean isPortrait = metrics.widthPixels < metrics.heightPixels;
					// By default rotation 180 or 270 counts as flipped; with
					// system_rotation_behaviour_unusual set, 180 or 90 does. For example, rotation
					// 270 on a wide screen with the default setting gives
					// SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
					boolean isFlipped = prefs.getBoolean("system_rotation_behaviour_unusual", false) ? (rot == Surface.ROTATION_180
							|| rot == Surface.ROTATION_90) : (rot == Surface.ROTATION_180 || rot == Surface.ROTATION_270);

					
					int mode = 0;
					if (isPortrait) {
						// Reversed modes are only used from GINGERBREAD on; older versions fall
						// back to the normal mode.
						if (isFlipped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							mode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						else
							mode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else {
						if (isFlipped && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
							mode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						else
							mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					}

					// Unlocking leaves the controller's earlier mode in place.
					if(isChecked) {
						controller.setOrientationMode(mode);
					}
					
					edit.putBoolean("orientation_lock", controller.isLocked());
					// orientation_value is written only while locked, so unlocking keeps the last
					// stored mode.
					if (controller.isLocked())
						edit.putInt("orientation_value", controller.getOrientationMode());

					edit.commit();

					OrientationLockPreference.this.setChecked(controller.isLocked());
					OrientationLockPreference.this.updateSummaries();
					
					// Sent on every Boolean change, unlocking included, with the mode computed
					// from the current screen.
					eventBus.dispatch(6, mode);
				} else
					return false;
				return true;
			}
		});

		setChecked(controller.isLocked());
		updateSummaries();

		return super.onCreateView(parent);
	}
	
}
