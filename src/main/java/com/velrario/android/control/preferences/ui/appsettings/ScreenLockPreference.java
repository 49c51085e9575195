/*
 * A checkbox that keeps the screen on. When it is toggled, it updates the shared
 * OrientationController, commits the screen_lock key to SharedPreferences, and adds or clears
 * FLAG_KEEP_SCREEN_ON on the hosting activity's window. The initial checked state is read from
 * that same preference key each time the view is created.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.screen.OrientationController;
import appcore.AppComponents;
import events.EventBus;

public class ScreenLockPreference extends CheckBoxPreference {

	private final OrientationController	controller		= AppComponents.getInstance().getEventBus().findModule(OrientationController.class);
	EventBus eventBus;
	
	public ScreenLockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		eventBus = AppComponents.getInstance().getEventBus();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The framework stores nothing; the listener writes screen_lock itself.
		setPersistent(false);

		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					
					final boolean val = ((Boolean) newValue).booleanValue();
					controller.setScreenLock(val);

					final SharedPreferences prefs = ScreenLockPreference.this.getContext().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					
					edit.putBoolean("screen_lock", controller.isScreenLock());
					// commit writes synchronously, so the read of screen_lock below sees the new
					// value.
					edit.commit();

					ScreenLockPreference.this.setChecked(controller.isScreenLock());
					
					// Assumes the preference's context is an Activity; any other context makes
					// this cast throw ClassCastException.
					Window window = ((Activity) ScreenLockPreference.this.getContext()).getWindow();
					// The flag follows the stored value just written, which equals
					// controller.isScreenLock().
					boolean useScreenLock = prefs.getBoolean("screen_lock", false);
					
					if (useScreenLock)
						window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				} else
					return false;
				return true;
			}
		});

		final SharedPreferences prefs = ScreenLockPreference.this.getContext().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);
		// The initial state comes from the stored preference rather than the controller, and is
		// unchecked when the key is absent.
		setChecked(prefs.getBoolean("screen_lock", false));

		return super.onCreateView(parent);
	}
}
