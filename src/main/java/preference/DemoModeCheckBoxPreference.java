/*
 * Check box whose checked and enabled state follow DemoModeHelper. A user change goes through the
 * helper's change listener, a Wi-Fi state change triggers a refresh, and a long click opens the
 * reset dialog.
 */
package preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import demomode.DemoModeHelper;
import demomode.DemoModeStateListener;

import app.network2.NetworkChangeType;
import app.wifi.control.WifiStateListener;

/**
 * The demo mode switch as a check box, for versions without SwitchPreference; see
 * DemoModeSwitchPreference.
 */
public class DemoModeCheckBoxPreference 
extends CheckBoxPreference 
implements DemoModeStateListener, WifiStateListener, View.OnLongClickListener
{
	private final DemoModeHelper demoModeHelper;

	public DemoModeCheckBoxPreference(Context context, AttributeSet atts)
	{
		super(context, atts);

		this.demoModeHelper = new DemoModeHelper(context);
		// This call also makes the preference the helper's state listener, so refresh reaches
		// applyState.
		setOnPreferenceChangeListener(demoModeHelper.createChangeListener(this));
	}

	@Override
	public void applyState(boolean demoModeOn, boolean switchable) 
	{
		setChecked(demoModeOn);
		// Disabled while demo mode is forced, so the user cannot uncheck it.
		setEnabled(switchable);
	}

	@Override
	public void onWifiStateChanged(NetworkChangeType networkUpdate) 
	{
		demoModeHelper.refresh();
	}

	@Override
	public boolean onLongClick(View v) 
	{
		demoModeHelper.showDetails();
		return true;
	}
}
