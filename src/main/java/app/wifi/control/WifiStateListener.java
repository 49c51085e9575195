package app.wifi.control;

import app.network2.NetworkChangeType;

/**
 * Receives only change types that WifiMonitor has not filtered out as null or NO_CHANGE.
 */
public interface WifiStateListener {

	/**
	 * Called by {@link WifiMonitor} to inform a listener of a change to the
	 * network or device state.
	 *
	 * @param wifiEventType the kind of change that was detected
	 */
	void onWifiStateChanged(NetworkChangeType wifiEventType);

}
