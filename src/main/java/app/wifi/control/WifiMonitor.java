/*
 * Tracks Wi-Fi connectivity for the app by registering three broadcast receivers, for
 * network-state, Wi-Fi-state and signal-strength intents, and feeding each reading into the shared
 * ConnectivityTracker singleton. Every non-NO_CHANGE result goes to all registered listeners. Each
 * receiver first sends that raw change, then the device-status change that mapState derives from
 * it. The Wi-Fi manager, the listener list and the restart flag are static, so all monitors and
 * WifiWatchdog share them, and the most recently constructed monitor sets the manager they see.
 * The owner must later call unregisterReceivers and unregisterListener.
 */
package app.wifi.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.network2.NetworkChangeType;
import app.network2.DeviceConnection.ConnectionStatus;
import com.velrario.android.control.androidextended.ControlApplication;
import dialogs.DialogHelper;
import wifi.ConnectivityTracker;
import wifi.ConnectivityTracker.ConnectionState;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers receivers for Wi-Fi state intents and forwards the resulting network
 * changes to the registered listeners.
 */
public class WifiMonitor  {
	
	/**
	 * Holds only the receivers this instance registered, so unregisterReceivers undoes exactly
	 * these registrations.
	 */
	private final List<BroadcastReceiver> receivers;
	
	/**
	 * The constructor casts this to Activity when a system service is missing, so a listener
	 * passed in that case must be an Activity.
	 */
	private final WifiStateListener listener;
	
	private final ConnectivityManager connectivityManager;
	
	/**
	 * Each constructor overwrites it, and WifiWatchdog reads it through getWifiManager. Once
	 * clearWifiManager nulls it, toggleWifi, acquireWifiLock and WifiWatchdog.checkConnection do
	 * nothing.
	 */
	private static WifiManager wifiManager;
	
	/**
	 * Duplicates are allowed: a listener added twice is notified twice, and one remove call takes
	 * out only one occurrence.
	 */
	private static final List<WifiStateListener> listeners = new ArrayList<WifiStateListener>();
	
	private static final ConnectivityTracker stateStore = ConnectivityTracker.getInstance();
	
	/**
	 * Set by toggleWifi. While it is true, a NETWORK_STATUS_BECAME_CONNECTED notification
	 * dismisses the current dialog.
	 */
	private static boolean restartingWifi = false;
		
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Adds the listener before the first state check, so the launch notification reaches it. When
	 * either service is missing, the tracker is forced available and the demo-mode error is shown,
	 * and neither the first state check nor the watchdog runs.
	 */
	public WifiMonitor(WifiStateListener newListener) {
		receivers = new ArrayList<BroadcastReceiver>();
		this.listener = newListener;
		addListener(listener);
		Context context = ControlApplication.getAppContext();
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		NetworkChangeType eventType = NetworkChangeType.NO_CHANGE;
		if(connectivityManager == null) {
			notifyListeners(stateStore.forceAvailable());
			DialogHelper.showDemoModeError((Activity)listener);
		}
		if(wifiManager == null) {
			notifyListeners(stateStore.forceAvailable());
			DialogHelper.showDemoModeError((Activity)listener);
		}
		registerReceivers(context);
		// Without either service there is no state to look at, and the demo-mode error stands.
		if(connectivityManager == null || wifiManager == null) {
			return;
		}
		// Perform first look at the Wi-Fi state on launch 
		notifyListeners(currentState());
		// The watchdog starts only when the launch reading leaves the tracker DISCONNECTED; it
		// then keeps re-enabling the stored network.
		if(stateStore.getConnectionState() == ConnectionState.DISCONNECTED) { 
			WifiWatchdog.startWatchdog(wifiManager);
		}
	}
	
	/**
	 * Gives {@link WifiWatchdog} access to the shared Wi-Fi manager.
	 */
	final static WifiManager getWifiManager() { return wifiManager; }
	
	/**
	 * All four tracker calls run, so the tracker is updated even when a later result overrides an
	 * earlier one. For example, network X, then NO_CHANGE three times, yields X. With no Wi-Fi
	 * NetworkInfo the result is NO_CHANGE.
	 */
	private NetworkChangeType currentState() {
		NetworkChangeType eventType = NetworkChangeType.NO_CHANGE;
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo != null) {
			eventType = mergeState(eventType, stateStore.onNetworkStateChanged(networkInfo.getState()));
			eventType = mergeState(eventType, stateStore.onWifiStateChanged(wifiManager.getWifiState()));
			eventType = mergeState(eventType, stateStore.onWifiInfoChanged(wifiManager.getConnectionInfo()));
			eventType = mergeState(eventType, stateStore.updateDeviceState(ConnectionStatus.CONNECTED));
		}
		return eventType;
	}

	/**
	 * Forwards demo-mode and device events to the registered listeners, followed by
	 * the device connection status they imply. Other event types are ignored.
	 * @param eventType The type of event
	 */
	public static void handleStateEvent(NetworkChangeType eventType) {		
		if (null == eventType) {
			return;
		}
		switch (eventType) {
		case DEMO_MODE_BECAME_DISABLED:
			notifyListeners(eventType);
			// The event itself has already gone out; eventType now becomes the tracker's answer to
			// the CONNECTED status, and the final notify drops it if that answer is NO_CHANGE.
			eventType = mapState(eventType, ConnectionStatus.CONNECTED);
			break;
		case DEMO_MODE_BECAME_ENABLED:
		case DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST:
		case DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST:
		case DEMO_MODE_IS_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST:
		case DEMO_MODE_IS_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST:
			notifyListeners(eventType);
			eventType = mapState(eventType, ConnectionStatus.AVAILABLE);
			break;
		// These types keep their value and are forwarded once, unchanged, with no device status
		// update. Only types outside every case return without notifying.
		case WIFI_KEEP_ACTIVE_STATE_BECAME_DISABLED:
		case WIFI_KEEP_ACTIVE_STATE_BECAME_ENABLED:
		case WIFI_LOCK_STATE_CHANGE:
		case DEVICE_RESPONSE_TO_PING:
		case TIMEOUT_ON_PING:
			break;
		// Deadman's-handle events are not forwarded themselves; only the tracker's result for the
		// implied status reaches listeners.
		case DEVICE_RESPONSE_TO_DEADMANS_HANDLE:
			eventType = mapState(eventType, ConnectionStatus.CONNECTED);
			break;
		case TIMEOUT_ON_DEADMANS_HANDLE:
			eventType = mapState(eventType, ConnectionStatus.DISCONNECTED);
			break;
		default:
			return;
		}
		notifyListeners(eventType);
	}
	
	/**
	 * Returns the update, unless it is {@link NetworkChangeType#NO_CHANGE}, in which
	 * case the base is kept.
	 */
	private NetworkChangeType mergeState(NetworkChangeType base, NetworkChangeType update) {
		if(update == NetworkChangeType.NO_CHANGE)
			return base;
		return update;
	}
	
	public synchronized static void notifyListeners(NetworkChangeType eventType) {
		// The dialog is dismissed even when no listener is registered.
		if(restartingWifi && eventType == NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED) {
			DialogHelper.dismissCurrent();
		}
		// Null and NO_CHANGE are filtered here, so callers pass tracker results unchecked.
		// Listeners run under the class lock and must not add or remove listeners from
		// onWifiStateChanged, since the list is being iterated.
		if(eventType != null && eventType != NetworkChangeType.NO_CHANGE)
			for(WifiStateListener listener : listeners)
				listener.onWifiStateChanged(eventType);
	}
	
	public synchronized static void addListener(WifiStateListener listener) {
		listeners.add(listener);
	}
	
	public synchronized static void removeListener(WifiStateListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * If the value is {@link NetworkChangeType#NO_CHANGE}, any state change has not
	 * been detected, so just return that. Otherwise, call {@link ConnectivityTracker#updateDeviceState(ConnectionStatus)}
	 * and pass the given new connection status.
	 */
	private static NetworkChangeType mapState(NetworkChangeType old, ConnectionStatus newStatus) {
		// For example, DEVICE_RESPONSE_TO_DEADMANS_HANDLE with CONNECTED returns the tracker's
		// result, while NO_CHANGE returns NO_CHANGE without touching the tracker.
		if(old != NetworkChangeType.NO_CHANGE) {
			return stateStore.updateDeviceState(newStatus);
		}
		else
			return old;
	}
	
	private void registerReceivers(Context context) {
		// Without both services nothing is registered, and the list stays empty for
		// unregisterReceivers.
		if(connectivityManager != null && wifiManager != null) {
			receivers.add(new StateChangeReceiver());
			// Each receiver is added first and then registered as the list's last element, pairing
			// it with its intent filter.
			context.registerReceiver(receivers.get(receivers.size() - 1), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			receivers.add(new WifiStateReceiver());
			context.registerReceiver(receivers.get(receivers.size() - 1), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			receivers.add(new RssiReceiver());
			context.registerReceiver(receivers.get(receivers.size() - 1), new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		}
	}
	
	public static void toggleWifi() {
		if(wifiManager != null && wifiManager.isWifiEnabled()) {
			// The flag is set before disabling, so the reconnect notification that follows
			// dismisses the dialog. The two sleeps block the calling thread for about two seconds;
			// an interrupt only ends the current wait early.
			restartingWifi = true;
			wifiManager.setWifiEnabled(false);
			
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
			}
			
			wifiManager.setWifiEnabled(true);
			
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
			}
		}
	}

	private class StateChangeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkChangeType eventType = NetworkChangeType.NO_CHANGE;
				if(networkInfo != null) {				
					// The watchdog check runs before the tracker update, so it sees the previous
					// connection state.
					WifiWatchdog.checkConnection();
					eventType = stateStore.onNetworkStateChanged(networkInfo.getState());
					// Only the network-state result is notified; the connection-info call just
					// refreshes the tracker.
					stateStore.onWifiInfoChanged(wifiManager.getConnectionInfo());
				}
				else { 
					// A missing Wi-Fi NetworkInfo is reported to the tracker as DISCONNECTED.
					eventType = stateStore.onNetworkStateChanged(NetworkInfo.State.DISCONNECTED);
				}
				notifyListeners(eventType);
				// Skips the tracker when the first result was NO_CHANGE, so an unchanged network
				// never updates the device status.
				notifyListeners(mapState(eventType, ConnectionStatus.CONNECTED));
			}
		}
	}

	private class WifiStateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkChangeType eventType = NetworkChangeType.NO_CHANGE;
				if(networkInfo != null) {				
					// The watchdog check runs before the Wi-Fi state is read into the tracker.
					WifiWatchdog.checkConnection();
					eventType = stateStore.onWifiStateChanged(wifiManager.getWifiState());
				}
				else { 
					eventType = stateStore.onNetworkStateChanged(NetworkInfo.State.DISCONNECTED);
				}
				notifyListeners(eventType);
				notifyListeners(mapState(eventType, ConnectionStatus.CONNECTED));
			}
		}
	}
	
	private class RssiReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkChangeType eventType = NetworkChangeType.NO_CHANGE;
				if(networkInfo != null) {	
					eventType = stateStore.onWifiInfoChanged(wifiManager.getConnectionInfo());
					// A plain signal-strength change yields whatever the tracker reports. Only
					// UNEXPECTED_NETWORK_CHANGE triggers the watchdog check and a fresh
					// network-state reading, whose result replaces it.
					if(eventType == NetworkChangeType.UNEXPECTED_NETWORK_CHANGE) {
						WifiWatchdog.checkConnection();
						eventType = stateStore.onNetworkStateChanged(networkInfo.getState());
					}
				}
				else { 
					// With no Wi-Fi NetworkInfo the tracker receives null connection info.
					eventType = stateStore.onWifiInfoChanged(null);
				}
				notifyListeners(eventType);
				notifyListeners(mapState(eventType, ConnectionStatus.CONNECTED));
			}
		}
	}
	
	public void acquireWifiLock() {
		if(wifiManager != null) {
			// Each call creates a new lock and replaces the stored reference. Because it is not
			// reference-counted, one release frees it however many times acquire ran.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.example.android.control.app.phone.wifilock");
			wifiLock.setReferenceCounted(false);
			if(!wifiLock.isHeld())
				wifiLock.acquire();
		}
		else
			wifiLock = null;
	}
	
	public void releaseWifiLock() {
		// The null check also covers a monitor whose acquire found no Wi-Fi manager.
		if(wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
	}
	
	public void clearWifiManager() {
		// The field is static, so this affects every monitor and the watchdog, not just this
		// instance.
		wifiManager = null;
	}
	
	public synchronized void unregisterListener() {
		// Removes this monitor's own listener, the one the constructor added.
		listeners.remove(listener);
	}
	
	public void unregisterReceivers() {
		for(BroadcastReceiver receiver : receivers)
			ControlApplication.getAppContext().unregisterReceiver(receiver);
		// Clearing the list stops a second call from unregistering the same receivers again.
		receivers.clear();
	}
}
