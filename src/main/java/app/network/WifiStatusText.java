/*
 * Builds display strings from ConnectivityTracker state: the network name, a summary of the Wi-Fi
 * state, and a signal bar scaled to a chosen number of positions.
 */
package app.network;

import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velrario.android.control.app.xairq.R;
import wifi.ConnectivityTracker;

public class WifiStatusText {
  private final Resources resources;
  private final ConnectivityTracker wifiState = ConnectivityTracker.getInstance();

  public WifiStatusText(Resources resources) {
    this.resources = resources;
  }

  /**
   * Uses the SSID, or the BSSID when the network is hidden or the SSID is null or empty; a null
   * result becomes "".
   */
  public String getNetworkName() {
    String wifiStatusTitle = "";
    WifiInfo wifi = wifiState.getWifiInfo();
    if (wifi != null) {
      wifiStatusTitle = wifi.getSSID();
      if (wifi.getHiddenSSID() || wifi.getSSID() == null || wifi.getSSID().equals("")) {
          wifiStatusTitle = wifi.getBSSID();
      }
      if (wifiStatusTitle == null) {
          wifiStatusTitle = "";
      }
    }
    // An empty name while CONNECTED becomes the hidden-name text; when not connected an empty name
    // stays "" and gets no prefix.
    wifiStatusTitle = ConnectivityTracker.stripQuotes(
            wifiState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED &&
                wifiStatusTitle.equals("") ?
            resources.getString(R.string.preference_wifi_selection_summary_hidden_name) : wifiStatusTitle
    );
    if (!wifiStatusTitle.equals("")) {
        wifiStatusTitle = String.format(resources.getString(R.string.preference_wifi_selection_summary_wifi_name_prefix), wifiStatusTitle);
    }
    return wifiStatusTitle;
  }

  public String getStateSummary() {
    String wifiStatusSummary;
    switch (wifiState.getConnectionState()) {
      // Default is grouped with UNKNOWN, so any unlisted state shows the unknown text.
      default:
      case UNKNOWN:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_wifi_unknown);
        break;
      case DISABLING:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_wifi_disabling);
        break;
      case DISABLED:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_wifi_disabled);
        break;
      case ENABLING:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_wifi_enabling);
        break;
      case DISCONNECTING:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_network_disconnecting);
        break;
      case DISCONNECTED:
        // The lock text needs both the Wi-Fi lock on and a known SSID. Otherwise the plain
        // disconnected text is used.
        wifiStatusSummary = wifiState.isWifiLocked() && wifiState.getSsid() != null ? String.format(resources.getString(
                R.string.preference_wifi_selection_summary_state_network_disconnected_wifi_lock), wifiState.getSsid()) :
            resources.getString(R.string.preference_wifi_selection_summary_state_network_disconnected);
        break;
      case CONNECTING:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_network_connecting);
        break;
      case CONNECTED:
        wifiStatusSummary = resources.getString(R.string.preference_wifi_selection_summary_state_network_connected);
        break;
    }
    return wifiStatusSummary;
  }

  /**
   * One "|" marks the level and "." fills the rest. Example: levelCount 5, level 2 gives "..|..".
   * If the level is never reached, the last position is "|", as in "....|". With no WifiInfo, ""
   * is returned unformatted.
   */
  public String getSignalSummary(int levelCount) {
    String summary = "";
    if (wifiState.getWifiInfo() != null) {
      int level = WifiManager.calculateSignalLevel(wifiState.getWifiInfo().getRssi(), levelCount);
      boolean positionReached = false;
      for (int i = 0; i < levelCount; i++) {
        if (i == level) {
          summary += "|";
          positionReached = true;
        } else if (i == levelCount - 1 && !positionReached) {
          summary += "|";
        } else {
          summary += ".";
        }
      }
      return String.format(resources.getString(R.string.preference_wifi_selection_summary_signal_scale), summary);
    }
    return summary;
  }
}
