/*
 * Shows this device's Wi-Fi addresses as the preference summary. On each Wi-Fi change the summary
 * is rebuilt on the UI thread, and fresh Wi-Fi info is read first when the Wi-Fi network is
 * connected. Losing the network also resets the tracked current address to anyAddress.
 * setConnectivityManager must be called before any Wi-Fi change arrives, because the UI action
 * reads it without a null check.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.android.control.app.xairq.R;

import app.network.WifiInfoReader;
import app.network2.NetworkChangeType;
import app.wifi.control.WifiStateListener;
import dialogs.UiAction;
import dialogs.UiThreadRunner;
import wifi.ConnectivityTracker;

/**
 * Summary lists this device's IP and subnet, plus a third line when getMacAddress() returns non-empty
 * text.
 */
public class DeviceAddressesPreference 
extends Preference
implements WifiStateListener
{
	private final Resources resources = getContext().getResources();
	/**
	 * Gets its WifiManager later through setWifiManager.
	 */
	private final WifiInfoReader addressInfo = new WifiInfoReader(resources);
	private final Handler handler = new Handler();
	
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;

	public DeviceAddressesPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    private String buildSummary()
    {
    	String ip = addressInfo.getIpAddressText();
    	String subnet = addressInfo.getSubnetText();

    	// For example, IP "a" and subnet "b" give the IP label, a space and "a", then a newline
    	// with the subnet label, a space and "b"; the MAC line is added only for non-empty text.
    	String value = resources.getString(R.string.preference_this_device_info_summary_ip) + " " + ip;
		value += "\n" + resources.getString(R.string.preference_this_device_info_summary_subnet) + " " + subnet;

    	String mac = addressInfo.getMacAddress();
    	
		if (mac.length() != 0)
		{
			value += "\n" + resources.getString(R.string.preference_this_device_info_summary_mac) + " " + mac;
		}
		
		return value;
    }
    
	@Override
	public void onWifiStateChanged(NetworkChangeType networkUpdate) 
	{
		if (networkUpdate == NetworkChangeType.NETWORK_STATUS_BECAME_NOT_CONNECTED)
    	{
    		// The reset happens on the calling thread before the UI work is queued.
    		ConnectivityTracker.getInstance().setCurrentAddress(ConnectivityTracker.anyAddress);
    	}
		
		new UiThreadRunner().runOnUi(new UiAction()
		{
			@Override
			public void onRun(Context context, int what, Object... extras) 
			{
				if (wifiManager == null)
			    {
				    setSummary("");
			    }
			    
				// Info is refreshed only while Wi-Fi is connected; otherwise buildSummary reads
				// whatever the reader last stored.
				if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
				{
				    addressInfo.updateWifiInfo();
				}
			    
				setSummary(buildSummary());
			}
    	}, null, handler, null, -1);
    }
	
	void setConnectivityManager(ConnectivityManager connectivityManager)
	{
		this.connectivityManager = connectivityManager;
	}
	
	void setWifiManager(WifiManager wifiManager)
    {
		this.wifiManager = wifiManager;
		// The reader is given the same manager that this preference keeps.
		addressInfo.setWifiManager(wifiManager);
    }
	
	@Override
	protected View onCreateView(ViewGroup parent) 
	{
  		return super.onCreateView(parent);
	}
}
