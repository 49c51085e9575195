package app.wifi.control;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import wifi.ConnectivityTracker;
import wifi.ConnectivityTracker.ConnectionState;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps a background thread which, while Wi-Fi is not connected, re-enables the configured
 * network matching the SSID held by {@link ConnectivityTracker} and otherwise starts Wi-Fi scans.
 */
public class WifiWatchdog {

	/**
	 * Also serves as the loop's run flag: once it is null, the watchdog loop exits at its next
	 * check.
	 */
	private static Thread watchdogThread;
	
	private static ConnectivityTracker stateStore = ConnectivityTracker.getInstance();
	
	/**
	 * Runs on its own thread because it may wait up to three seconds, polling every 500 ms, for
	 * the watchdog to exit.
	 */
	public static void stopWatchdog() {
		new Thread(new Runnable() { 
			public void run() { 
				WifiManager wifiManager = WifiMonitor.getWifiManager();
				if(wifiManager == null)
					return;
				// Enables every configured network without disabling the others.
				enableConfiguredNetworks(wifiManager);
				if(watchdogThread != null) {
					if(watchdogThread.isAlive())
						watchdogThread.interrupt();
					long time = SystemClock.uptimeMillis();
					while(watchdogThread != null && watchdogThread.isAlive() && SystemClock.uptimeMillis() - time < 3000) {
						try {
							Thread.sleep(500);
						} catch(InterruptedException ie) { if(watchdogThread != null) watchdogThread.interrupt(); }
					}
					// Cleared even if the thread is still alive after three seconds, so its loop
					// ends at the next check.
					watchdogThread = null;
				}
			}
		}).start();
	}
	
	/**
	 * Acts only while the Wi-Fi lock is on with a stored SSID. A different current SSID forces a
	 * disconnect and a watchdog start. A matching SSID that is CONNECTED stops the watchdog.
	 * Outside that case, every configured network is enabled again.
	 */
	public static void checkConnection() {
		WifiManager wifiManager = WifiMonitor.getWifiManager();
		if(wifiManager == null)
			return;
		if(stateStore.isWifiLocked() && stateStore.getSsid() != null) {
			if(wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getSSID() == null)
				return;
			// The reported SSID may be wrapped in double quotes, so it is stripped before
			// comparing.
			if(!stateStore.getSsid().equals(ConnectivityTracker.stripQuotes(wifiManager.getConnectionInfo().getSSID()))) {
				reconnectWifi(wifiManager);
			}
			else {
				if(stateStore.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED)
					stopWatchdog();
			}
		}
		else {
			enableConfiguredNetworks(wifiManager);
		}
	}
	
	private static void enableConfiguredNetworks(WifiManager wifiManager) {
		List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
		if(networkList == null)
			return;
		for(WifiConfiguration network : networkList) 
			wifiManager.enableNetwork(network.networkId, false);
	}
	
	/**
	 * Disconnects off the caller's thread, and starts a watchdog only if none is running.
	 */
	private static void reconnectWifi(final WifiManager wifiManager) {
		new Thread(new Runnable() { 
			public void run() {
				wifiManager.disconnect();
				if(watchdogThread == null || !watchdogThread.isAlive())
					startWatchdog(wifiManager);
			}
		}).start();
	}
	
	/**
	 * Starts none while a watchdog is still running, so there is only ever one.
	 */
	static void startWatchdog(final WifiManager wifiManager) {
			Thread running = watchdogThread;
			if(running != null && running.isAlive())
				return;
			watchdogThread = new Thread(new Runnable() { 
				
				public void run() { 
					// Runs until interrupted or cleared by stopWatchdog.
					while(watchdogThread != null) {

						if(!watchdogThread.isInterrupted()) { 

							/* While not connected, re-enable the configured network for the stored
							 * SSID and wait briefly for it to start connecting; if still not
							 * connecting, start a new Wi-Fi scan. Checks again every five seconds. */

							if(stateStore.getConnectionState() != ConnectionState.CONNECTED 
									&& (stateStore.getConnectionState() != ConnectionState.CONNECTING)) {
								List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
								if(networkList != null) {
									for(WifiConfiguration network : networkList) {
										// Configured SSIDs may or may not carry surrounding
										// quotes, so both forms are matched.
										if(network.SSID != null && (network.SSID.equals("\"" + stateStore.getSsid() + "\"") || network.SSID.equals(stateStore.getSsid()))) {
											if(stateStore.getConnectionState() != ConnectionState.CONNECTING) {
												// Passing true disables all other networks, so the
												// device attaches to this one.
												wifiManager.enableNetwork(network.networkId, true);

												// Polls every 100 ms for up to three seconds until
												// the tracker reports CONNECTING.
												long time = SystemClock.uptimeMillis();
												do {
													try {
														Thread.sleep(100);
													} catch(InterruptedException ie) { watchdogThread.interrupt(); }
												} while(SystemClock.uptimeMillis() - time < 3000 && stateStore.getConnectionState() != ConnectionState.CONNECTING);
											}
											// Only the first matching configuration is tried.
											break;
										}
									}
								}
								// Scans only if enabling the network did not bring the tracker to
								// CONNECTING or CONNECTED.
								if(stateStore.getConnectionState() != ConnectionState.CONNECTING && stateStore.getConnectionState() != ConnectionState.CONNECTED)
									wifiManager.startScan();
							}

							try {
								// Catching the exception clears the interrupt flag, so it is set
								// again to end the loop.
								Thread.sleep(5000);
							} catch(InterruptedException ie) { watchdogThread.interrupt(); }
						}
						else
							break;
					}
					watchdogThread = null;
				}
			});
			watchdogThread.start();
	}
}
