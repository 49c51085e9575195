/*
 * Refreshes the ConnectivityTracker's own address, MAC and subnet mask from the tracker's WifiInfo
 * and the WifiManager's DHCP info, and reports whether the address or mask changed. The text
 * getters format those tracker values for display, with resource text when one is missing.
 */
package app.network;

import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.util.IpAddresses;
import com.velrario.android.control.app.xairq.R;
import wifi.ConnectivityTracker;

import java.net.InetAddress;

public class WifiInfoReader {
  private final Resources resources;
  /**
   * Null until setWifiManager is called; the subnet mask is not updated until then.
   */
  private WifiManager wifiManager;
	private final ConnectivityTracker connectionState = ConnectivityTracker.getInstance();

  public WifiInfoReader(Resources resources) {
    this.resources = resources;
  }

  public boolean updateWifiInfo() {
    boolean hasChanges = false;
		DhcpInfo dhcpInfo = (wifiManager != null) ? wifiManager.getDhcpInfo() : null;
		WifiInfo wifiInfo = connectionState.getWifiInfo();

		if (wifiInfo != null) {
			InetAddress address = IpAddresses.fromInt( wifiInfo.getIpAddress() );
			if (address != null) {
        // An address is stored only when the supplicant state is COMPLETED, otherwise anyAddress.
        // The null paths below count as a change on every call, even when anyAddress is already
        // stored.
        if (!address.equals(connectionState.getCurrentAddress())) {
					hasChanges = true;
          if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            connectionState.setCurrentAddress(address);
          } else {
            connectionState.setCurrentAddress(ConnectivityTracker.anyAddress);
          }
        }
			} else {
        hasChanges = true;
				connectionState.setCurrentAddress(ConnectivityTracker.anyAddress);
			}
      // The MAC is written on every call but never counts as a change.
      connectionState.setMacAddress( wifiInfo.getMacAddress() );
		} else {
      hasChanges = true;
			connectionState.setCurrentAddress(ConnectivityTracker.anyAddress);
		}

		// Subnet mask from the DHCP info.
		InetAddress address;
		// The mask is updated only when DHCP info exists, converts and differs; it is never
		// cleared.
		if (dhcpInfo != null && (address = IpAddresses.fromInt(dhcpInfo.netmask)) != null && !address.equals(connectionState.getSubnetMask())) {
      hasChanges = true;
			connectionState.setSubnetMask(address);
		}

		return hasChanges;
	}

  public String getIpAddressText() {
    InetAddress address = connectionState.getCurrentAddress();
    return address != null ?
        address.getHostAddress() :
        resources.getString(R.string.preference_this_device_info_summary_ip_null);
  }

	public String getMacAddress() {
    String name = connectionState.getMacAddress();
    return name != null ? name : "";
	}

  public String getSubnetText() {
    InetAddress address = connectionState.getSubnetMask();
    return address != null ?
        address.getHostAddress() :
        resources.getString(R.string.preference_this_device_info_summary_subnet_null);
  }

  public void setWifiManager(WifiManager wifiManager) {
    this.wifiManager = wifiManager;
  }
}
