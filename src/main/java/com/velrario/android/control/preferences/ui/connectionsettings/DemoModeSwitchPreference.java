/*
 * Binds a demo-mode switch to DemoModeHelper. The helper pushes its state back through applyState,
 * every Wi-Fi change asks it to refresh, and the change listener it creates is installed each time
 * the view is built.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import demomode.DemoModeHelper;
import demomode.DemoModeStateListener;

import app.network2.NetworkChangeType;
import app.wifi.control.WifiStateListener;

/**
 * Switch that mirrors DemoModeHelper: checked means demo mode on and enabled means switchable. A
 * long click shows details and consumes the event.
 */
@SuppressLint("NewApi")
public class DemoModeSwitchPreference 
extends SwitchPreference 
implements DemoModeStateListener, WifiStateListener, View.OnLongClickListener
{
	private final DemoModeHelper demoModeHelper;

	public DemoModeSwitchPreference(Context context, AttributeSet atts)
	{
		super(context, atts);

		// Each preference gets its own helper, made with the constructing context.
		this.demoModeHelper = new DemoModeHelper(context);
    }
	
	@Override
	public void applyState(boolean demoModeOn, boolean switchable) 
	{
		setChecked(demoModeOn);
		setEnabled(switchable);
	}
	
	@Override
	public void onWifiStateChanged(NetworkChangeType networkUpdate) 
	{
		demoModeHelper.refresh();
	}

	@Override
	public View onCreateView(ViewGroup root)
	{
		// Persisted, unlike the console address preference, so the switch value is stored.
		setPersistent(true);
		setOnPreferenceChangeListener(demoModeHelper.createChangeListener(this));
		
		return super.onCreateView(root);
	}

	@Override
	public boolean onLongClick(View v) 
	{
		demoModeHelper.showDetails();
		return true;
	}
}
