package com.velrario.android.control.preferences.ui.connectionsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.android.control.app.xairq.R;

import dialogs.UiAction;
import dialogs.UiThreadRunner;

import app.network2.NetworkChangeType;

import app.wifi.control.WifiStateListener;
import app.wifi.control.WifiWatchdog;
import app.wifi.control.WifiMonitor;

import wifi.ConnectivityTracker;

/**
 * Check box for the Wi-Fi lock. Its checked state and summary always mirror ConnectivityTracker,
 * never the preference's own stored value.
 */
public class LockWifiCheckBoxPreference extends CheckBoxPreference implements WifiStateListener {
	private final ConnectivityTracker settings;
	private final Handler handler;


	@Override
	public void onWifiStateChanged(NetworkChangeType event) {
		UiThreadRunner uiThreadRunner = new UiThreadRunner();
		uiThreadRunner.runOnUi(new UiAction() {
			@Override
			public void onRun(Context uiContext, int executionId, Object... executionParameters) {
				// Reset from the tracker on every refresh, so a change the listener refused or
				// undid shows up here.
				LockWifiCheckBoxPreference.this.setChecked(settings.isWifiLocked());
				LockWifiCheckBoxPreference.this.setEnabled(settings.isUsable());
				// Fill in a missing SSID from the current Wi-Fi info, so the summary can name the
				// network.
				if(settings.getSsid() == null && settings.getWifiInfo() != null) {
					settings.setSsid(settings.getWifiInfo().getSSID());
				}

				if(isEnabled()) {
					if(settings.getSsid() != null) {
						setSummaryOn(String.format(uiContext.getResources().getString(R.string.preference_wifi_lock_state_on_summary), settings.getSsid()));
					}
					else {
						// With no SSID to name, the "on" summary shows the "off" text.
						setSummaryOn(getSummaryOff());
					}
				}
				else {
					setSummaryOn(uiContext.getResources().getString(R.string.preference_wifi_lock_state_summary));
				}
			}
		} , null, handler, getContext(), -1);
	}

	public LockWifiCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.settings = ConnectivityTracker.getInstance();
		this.handler = new Handler();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The framework does not store this value. The listener writes it into the named
		// preferences file below.
		setPersistent(false);
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(newValue instanceof Boolean) {
					boolean lockWifi = (Boolean) newValue;

					if(lockWifi) {
						if (settings.getWifiInfo() != null && settings.getWifiInfo().getSSID() != null) {
							settings.setSsid(settings.getWifiInfo().getSSID());
						} else {
							// No SSID is available, so the box is turned off and disabled, and the
							// change is refused.
							LockWifiCheckBoxPreference.this.setChecked(false);
							LockWifiCheckBoxPreference.this.setEnabled(false);
							return false;
						}
					}
					else {
						settings.setSsid(null);
						// Turning the lock off clears the stored SSID and stops the watchdog.
						WifiWatchdog.stopWatchdog();
					}
					// The tracker is updated before the broadcast and before saving, so listeners
					// and the stored values see the new state.
					settings.setWifiLocked(lockWifi);

					// broadcast the state change event
					WifiMonitor.handleStateEvent(NetworkChangeType.WIFI_LOCK_STATE_CHANGE);

					// we write the user-chosen value into the shared preferences
					SharedPreferences.Editor editor = getContext().getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE).edit();
					editor.putBoolean("wifi_lock_state", settings.isWifiLocked());
					editor.putString("wifi_name_to_lock", settings.getSsid());
					editor.commit();

					// update this preference to reflect the new value
					onWifiStateChanged(null);
					return true;
				}
				// Values that are not Boolean are refused too, and the box keeps its state.
				return false;
			}
		});

		return super.onCreateView(parent);
	}
}
