/*
 * Keeps a checkbox row in step with AssignmentList's enabled flag instead of storing its own
 * value. On each toggle to a Boolean, the flag is set, read back and committed as
 * "mca_preset_auto_save" in the shared preferences file. Each new row view re-syncs the checked
 * and enabled state.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.assignments.AssignmentList;

public class McaPresetAutoSaveCheckBoxPreference extends CheckBoxPreference {

	AssignmentList settings = AssignmentList.getInstance();

	public McaPresetAutoSaveCheckBoxPreference(Context context,
			AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		setPersistent(false);

		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// Any non-Boolean value returns false, so the box keeps its old state.
				if (newValue instanceof Boolean) {
					boolean enabled = (Boolean) newValue;
					settings.setEnabled(enabled);
					
					SharedPreferences sharedPrefs = getContext().getSharedPreferences(
							"mgeu_android_control_app_phone_xair_global_preferences",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPrefs.edit();
					
					edit.putBoolean("mca_preset_auto_save", settings.isEnabled());
					edit.commit();

					return true;
				}

				return false;
			}
		});

		setChecked(settings.isEnabled());
		// Toggling is allowed only while the selected preset is savable.
		setEnabled(settings.isSelectedPresetSavable());

		return super.onCreateView(parent);
	}
}
