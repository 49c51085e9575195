/*
 * Shows the current Wi-Fi status as this preference's summary and, when clicked, opens the system
 * Wi-Fi settings page. Each state event except NO_CHANGE rebuilds the summary on the calling
 * thread from WifiStatusText (network name, connection state and, while connected, signal
 * strength), then posts only setSummary to the UI thread through the handler. A null event is not
 * NO_CHANGE, so it also causes a full refresh.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velrario.android.control.app.xairq.R;

import app.network.WifiStatusText;

import dialogs.UiAction;
import dialogs.UiThreadRunner;

import app.network2.NetworkChangeType;

import app.wifi.control.WifiStateListener;

import wifi.ConnectivityTracker;

public class WifiPreference extends Preference implements WifiStateListener {

	static final NetworkChangeType initialEvent = null;

	private final ConnectivityTracker settings;

	private final Resources resources;

	private final WifiStatusText wifiInfoFormatter;

	private final Handler handler;

	public WifiPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.settings = ConnectivityTracker.getInstance();
		this.resources = getContext().getResources();
		this.wifiInfoFormatter = new WifiStatusText(resources);
		this.handler = new Handler();
	}

	/**
	 * Joins up to three parts with newlines: the name line is added only when the name is
	 * non-empty, the state text is always appended, and the signal line only when connected.
	 * Example: an empty name, an empty state and no connection leave the builder empty, so the
	 * fallback string is returned.
	 */
	private String buildSummary(final boolean connected) {
		StringBuilder summary = new StringBuilder();
		// String portion 1: Network name
		String currentNetworkNameString = wifiInfoFormatter.getNetworkName();
		// add a newline character when the network name is non-empty
		summary.append(currentNetworkNameString.length() == 0 ? "" : currentNetworkNameString + "\n");

		// String portion 2: Network status: connected, disconnected, ...
		String currentNetworkStateString = wifiInfoFormatter.getStateSummary();
		summary.append(currentNetworkStateString);

		// String portion 3: Signal strength
		if (connected && settings.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED) {
			// Reached only when the caller's flag and the tracker's current state both say
			// CONNECTED, since the state may change between the two checks.
			String signalStrengthString = wifiInfoFormatter.getSignalSummary(20);
			// add a newline character when there is a signal strength
			if (signalStrengthString.length() != 0) {
				summary.append("\n"+ signalStrengthString);
			}
		}

		if(summary.length() == 0) {
			summary.append(resources.getString(R.string.preference_wifi_selection_summary_null));
		}

		return summary.toString();
	}

	@Override
	public void onWifiStateChanged(final NetworkChangeType event) {
		// Ignore NO_CHANGE state events
		if (event == NetworkChangeType.NO_CHANGE) {
			return;
		}

		// The summary is finished here and captured as a final string, so the UI action only
		// applies it.
		final String summary = buildSummary(settings.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED);
		new UiThreadRunner().runOnUi(new UiAction() {
			@Override
			public void onRun(Context uiContext, int actionId, Object... executionParameters) {
				setSummary(summary);
			}
		} , null, handler, null, -1);
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				try {
					// If no activity handles the intent, a toast is shown instead. The click
					// counts as handled either way.
					getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getContext(), R.string.toast_preference_wifi_selection_no_system_settings_page_available, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		return super.onCreateView(parent);
	}
}
