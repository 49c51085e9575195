/*
 * A check box for Wi-Fi keep-active (legacy) mode whose checked state always comes from
 * ConnectivityTracker's legacy flag, not from its own stored value. When the user toggles it, the
 * listener sets the flag on the tracker, broadcasts an enabled or disabled event through
 * WifiMonitor, saves the flag to the app's shared preferences and then refreshes itself through
 * onWifiStateChanged. That method, and any other state event it receives, posts the tracker's
 * current value onto the UI thread through the handler.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import dialogs.UiAction;
import dialogs.UiThreadRunner;

import app.network2.NetworkChangeType;

import app.wifi.control.WifiStateListener;
import app.wifi.control.WifiMonitor;

import wifi.ConnectivityTracker;

public class WifiKeepActiveCheckBoxPreference extends CheckBoxPreference implements WifiStateListener {
	private final ConnectivityTracker settings;
	private final Handler handler;


	@Override
	public void onWifiStateChanged(NetworkChangeType event) {
		UiThreadRunner uiThreadRunner = new UiThreadRunner();
		uiThreadRunner.runOnUi(new UiAction() {
			@Override
			public void onRun(Context uiContext, int executionId, Object... executionParameters) {
				// The flag is read again when the action runs, so the box shows the tracker's
				// value at that moment.
				WifiKeepActiveCheckBoxPreference.this.setChecked(settings.isLegacyMode());
			}
		} , null, handler, null, -1);
	}

	public WifiKeepActiveCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.settings = ConnectivityTracker.getInstance();
		this.handler = new Handler();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// With persistence off, the tracker stays the only source of the box's state.
		setPersistent(false);
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(newValue instanceof Boolean) {
					boolean legacyMode = (Boolean) newValue;
					// The tracker is updated first, so listeners reached by the broadcast and the
					// saved value below both see the new mode.
					settings.setLegacyMode(legacyMode);
					// broadcast the state change event
					if(legacyMode) {
						WifiMonitor.handleStateEvent(NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_ENABLED);
					}
					else {
						WifiMonitor.handleStateEvent(NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_DISABLED);
					}

					// we write the user-chosen value into the shared preferences
					SharedPreferences.Editor editor = getContext().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE).edit();
					editor.putBoolean("wifi_keep_active_state", settings.isLegacyMode());
					editor.commit();

					// update this preference to reflect the new value
					onWifiStateChanged(null);
					return true;
				}
				// Values that are not Boolean are refused, and the box keeps its state.
				return false;
			}
		});

		return super.onCreateView(parent);
	}
}
