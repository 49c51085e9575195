package preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import demomode.DemoModeHelper;
import demomode.DemoModeStateListener;

import app.network2.NetworkChangeType;
import app.wifi.control.WifiStateListener;

/**
 * Check box form of the demo mode switch, for versions before Ice Cream Sandwich, which have no
 * SwitchPreference: checked means demo mode and enabled means it may be changed. A long click
 * shows details and consumes the event.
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
	}

	@Override
	public void applyState(boolean isInTargetMode, boolean isAvailable) 
	{
		setChecked(isInTargetMode);
		setEnabled(isAvailable);
	}

	@Override
	public void onWifiStateChanged(NetworkChangeType networkUpdate) 
	{
		demoModeHelper.refresh();
	}

	@Override
	protected View onCreateView(ViewGroup root)
	{
		// The change listener is attached again each time the view is created.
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
