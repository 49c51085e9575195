/*
 * Keeps one shared record of Wi-Fi and device-connection state and turns platform events into
 * NetworkChangeType results. Each on... handler compares the incoming value with the stored one to
 * choose a change type, stores the new value, and then calls updateConnectionState to derive
 * connectionState again from wifiState and networkState. A requested device status goes through
 * normalizeState, which lowers it until the stored connection and device details support it.
 * Availability is true when the tracker is enabled or forced, and getDemoModeChange maps it to
 * demo-mode change types.
 */
package wifi;

import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.subscription.Subscriber;

import java.net.InetAddress;

import app.util.IpAddresses;
import app.network2.DeviceConnection;
import app.network2.DeviceConnection.ConnectionStatus;
import app.network2.NetworkChangeType;
import models.ConsoleModel;

/**
 * Class containing the most recent connectivity state in effect for the service.
 */
public final class ConnectivityTracker {

	/**
	 * Current address used when no connection address is known; the constructor and every move to
	 * DISCONNECTED set it.
	 */
	public final static InetAddress anyAddress = IpAddresses.fromInt(0x00000000);

	/**
	 * Every double quote becomes a space and the ends are trimmed, so a name wrapped in quotes
	 * comes back without them, while a quote inside the name leaves a space; null and empty input
	 * come back unchanged.
	 */
	public static String stripQuotes(String input) {
		if (input == null || input.equals("")) return input;

		return input.replace('\"', ' ').trim();
	}

	public enum ConnectionState {
		UNKNOWN,

		DISABLING,
		DISABLED,
		ENABLING,

		DISCONNECTING,
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	}

	private final boolean usesDefault;

	/**
	 * Starts true, so isAvailable is true until updateEnabled clears this flag.
	 */
	private boolean enabled;

	private boolean availabilityForced;

	private android.net.NetworkInfo.State networkState;
	private /* WifiManager */ int wifiState;
	private WifiInfo wifiInfo;

	private boolean wifiLocked;

	private String ssid;

	private InetAddress currentAddress;

	// Subnet mask of the Wi-Fi network, from its DHCP info
	private InetAddress subnetMask;

	private String macAddress;
	private final DeviceConnection deviceStatus;

	private final Subscriber listener;

	private ConnectionState connectionState; // derived from wifiState and networkState

	private boolean legacyMode;

	private void updateConnectionState() {
		switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLING: {
				connectionState = ConnectionState.DISABLING;
				break;
			}
			case WifiManager.WIFI_STATE_DISABLED: {
				connectionState = ConnectionState.DISABLED;
				break;
			}
			case WifiManager.WIFI_STATE_ENABLING: {
				connectionState = ConnectionState.ENABLING;
				break;
			}
			case WifiManager.WIFI_STATE_ENABLED: {
				// No network state received yet counts as UNKNOWN.
				switch (networkState != null ? networkState : NetworkInfo.State.UNKNOWN) {
					case CONNECTED: {
						connectionState = ConnectionState.CONNECTED;
						break;
					}
					case CONNECTING: {
						connectionState = ConnectionState.CONNECTING;
						break;
					}
					case DISCONNECTED: {
						connectionState = ConnectionState.DISCONNECTED;
						break;
					}
					case DISCONNECTING: {
						connectionState = ConnectionState.DISCONNECTING;
						break;
					}
					// SUSPENDED and UNKNOWN network states both count as DISCONNECTED.
					case SUSPENDED: {
						connectionState = ConnectionState.DISCONNECTED;
						break;
					}
					case UNKNOWN: {
						connectionState = ConnectionState.DISCONNECTED;
						break;
					}
				}
				break;
			}
			case WifiManager.WIFI_STATE_UNKNOWN: {
				connectionState = ConnectionState.UNKNOWN;
				break;
			}
			default:
				connectionState = ConnectionState.UNKNOWN;
		}

		// Entering DISCONNECTED drops the stored wifi info and resets the address, so a WifiInfo
		// passed to onWifiInfoChanged while disconnected is discarded right after it is stored.
		if (connectionState == ConnectionState.DISCONNECTED) {
			wifiInfo = null;
			setCurrentAddress(anyAddress);
		}

	}

	private ConnectivityTracker() {
		super();

		// Defaults: Wi-Fi state unknown, no network state, no address or wifi info, and enabled
		// true.
		enabled = true;
		usesDefault = false;
		availabilityForced = false;

		networkState = null;
		wifiState = WifiManager.WIFI_STATE_UNKNOWN;
		wifiInfo = null;
		wifiLocked = false;
		connectionState = ConnectionState.UNKNOWN;
		currentAddress = anyAddress;
		subnetMask = null;
		ssid = null;
		macAddress = null;
		legacyMode = false;
		deviceStatus = new DeviceConnection();
		listener = null;

	}

	/**
	 * The instance is created when the class loads; the locked null check in getInstance builds
	 * one only if this field is null.
	 */
	private static ConnectivityTracker instance = new ConnectivityTracker();

	public static ConnectivityTracker getInstance() {
		synchronized (ConnectivityTracker.class) {
			if (instance == null)
				instance = new ConnectivityTracker();
		}
		return instance;
	}

	public void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public NetworkChangeType onNetworkStateChanged(NetworkInfo.State networkState) {
		NetworkChangeType change;

		// A suspended network is treated as disconnected.
		if (networkState == NetworkInfo.State.SUSPENDED)
			networkState = NetworkInfo.State.DISCONNECTED;

		// The comparison comes after the SUSPENDED mapping, so SUSPENDED following DISCONNECTED
		// yields NO_CHANGE.
		if (networkState == this.networkState) {
			change = NetworkChangeType.NO_CHANGE;
		} else {
			if (networkState == NetworkInfo.State.CONNECTED) {
				change = NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED;
			} else {
				// For example, CONNECTED then DISCONNECTING gives BECAME_NOT_CONNECTED, while
				// CONNECTING then DISCONNECTED gives CHANGE_WITHIN_NOT_CONNECTED.
				if (this.networkState == NetworkInfo.State.CONNECTED) {
					change = NetworkChangeType.NETWORK_STATUS_BECAME_NOT_CONNECTED;
				} else {
					change = NetworkChangeType.NETWORK_STATUS_CHANGE_WITHIN_NOT_CONNECTED;
				}

			}
		}


		this.networkState = networkState;
		updateConnectionState();
		return change;
	}

	public void setSubnetMask(InetAddress subnetMask) {
		this.subnetMask = subnetMask;

	}

	public NetworkChangeType onWifiInfoChanged(WifiInfo wifiInfo) {
		NetworkChangeType change;
		if (wifiInfo != null) {
			// On the same network id, only a difference in RSSI counts as a change, and a
			// different id is an unexpected network change. The first info after having none is
			// reported as an RSSI change.
			if (this.wifiInfo != null) {
				if (this.wifiInfo.getNetworkId() == wifiInfo.getNetworkId()) {
					if (this.wifiInfo.getRssi() != wifiInfo.getRssi()) {
						change = NetworkChangeType.RSSI_VALUE_CHANGED;
					} else {
						change = NetworkChangeType.NO_CHANGE;
					}
				} else {
					change = NetworkChangeType.UNEXPECTED_NETWORK_CHANGE;
				}
			} else {
				change = NetworkChangeType.RSSI_VALUE_CHANGED;
			}
		} else {
			if (this.wifiInfo != null) {
				// Losing the wifi info is treated as the network disconnecting, which also updates
				// networkState; this method returns that handler's change type.
				change = onNetworkStateChanged(NetworkInfo.State.DISCONNECTING);
			} else {
				change = NetworkChangeType.NO_CHANGE;
			}
		}

		this.wifiInfo = wifiInfo;
		updateConnectionState();
		return change;
	}

	public void setWifiLocked(boolean wifiLocked) {
		this.wifiLocked = wifiLocked;

	}

	public void setSsid(String ssid) {
		this.ssid = stripQuotes(ssid);
	}

	public NetworkChangeType onWifiStateChanged(int wifiState) {
		NetworkChangeType change;

		if (wifiState == this.wifiState) {
			change = NetworkChangeType.NO_CHANGE;
		} else {
			// Entering ENABLED reports a connection only if the stored network state is already
			// CONNECTED.
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				if (this.networkState == NetworkInfo.State.CONNECTED) {
					change = NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED;
				} else {
					change = NetworkChangeType.NETWORK_STATUS_CHANGE_WITHIN_NOT_CONNECTED;
				}
			} else {
				// Leaving ENABLED while connected goes through
				// onNetworkStateChanged(DISCONNECTED), which stores the new network state and
				// reports BECAME_NOT_CONNECTED.
				if (this.wifiState == WifiManager.WIFI_STATE_ENABLED) {
					if (this.networkState == NetworkInfo.State.CONNECTED) {
						change = this.onNetworkStateChanged(NetworkInfo.State.DISCONNECTED);
					} else {
						change = NetworkChangeType.NETWORK_STATUS_CHANGE_WITHIN_NOT_CONNECTED;
					}
				} else {
					change = NetworkChangeType.NETWORK_STATUS_CHANGE_WITHIN_NOT_CONNECTED;
				}
			}
		}
		this.wifiState = wifiState;
		updateConnectionState();
		return change;
	}

	/**
	 * This sets availability whatever enabled says, and discards the device-state result. The
	 * return is always DEMO_MODE_BECAME_ENABLED, because reset is false and isAvailable is true.
	 */
	public NetworkChangeType forceAvailable() {
		boolean wasAvailable = isAvailable();

		availabilityForced = true;
		updateDeviceState(ConnectionStatus.AVAILABLE);
		return getDemoModeChange(wasAvailable, true, false, false);
	}

	public NetworkChangeType onDeviceConnectionStatusChanged(ConnectionStatus networkStatus) {
		final NetworkChangeType change;

		// Only DISCONNECTED has a side effect: the device's model, firmware version, name and
		// address are cleared.
		switch (networkStatus) {

			case DISCONNECTED: {
				clearDeviceDetails();
				change = NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_LOST;
				break;
			}
			case CONNECTING: {
				change = NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_CONNECTING;
				break;
			}
			case AVAILABLE: {
				change = NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_AVAILABLE;
				break;
			}
			case CONNECTED: {
				change = NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED;
				break;
			}
			default: {
				change = NetworkChangeType.NO_CHANGE;
			}
		}
		return change;
	}

	/**
	 * With reset set, loadDemoList picks the demo or default list and wasAvailable picks "is
	 * enabled" or "just became enabled". Without reset, only isAvailable counts.
	 */
	public NetworkChangeType getDemoModeChange(boolean wasAvailable, boolean isAvailable,
	                                           boolean reset, boolean loadDemoList) {
		if (reset) {
			if (loadDemoList) {
				if (wasAvailable) {
					return NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST;
				} else {
					return NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST;
				}
			} else {
				if (wasAvailable) {
					return NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST;
				} else {
					return NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST;
				}
			}
		} else {
			if (isAvailable) {
				return NetworkChangeType.DEMO_MODE_BECAME_ENABLED;
			} else {
				return NetworkChangeType.DEMO_MODE_BECAME_DISABLED;
			}
		}
	}

	public DeviceConnection getDeviceConnection() {
		return deviceStatus;
	}

	public InetAddress getCurrentAddress() {
		return currentAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public InetAddress getSubnetMask() {
		return subnetMask;
	}

	public WifiInfo getWifiInfo() {
		return wifiInfo;
	}

	public String getSsid() {
		return ssid;
	}

	public boolean isAvailabilityForced() {
		return availabilityForced;
	}

	public boolean isAvailable() {
		return enabled || availabilityForced;
	}

	public boolean hasDeviceAddress() {
		// False when no address is known or when it differs from the device's IP address.
		return currentAddress != null && currentAddress.equals(deviceStatus.getIpAddress());
	}

	public boolean isLegacyMode() {
		return legacyMode;
	}

	/**
	 * A Wi-Fi lock that is on counts as usable without any wifi info.
	 */
	public boolean isUsable() {
		// && binds tighter than ||, so without the lock both wifi info and a CONNECTED state are
		// needed.
		return isWifiLocked() || getWifiInfo() != null && getConnectionState() == ConnectionState.CONNECTED;
	}

	public boolean isWifiLocked() {
		return wifiLocked;
	}

	public boolean isOfflineMode() {
		return false;
	}

	/**
	 * A CONNECTED Wi-Fi state is not enough on its own; the device must also have an IP address.
	 */
	private boolean isConnected() {
		return connectionState == ConnectionState.CONNECTED &&
				getDeviceConnection().getIpAddress() != null;
	}

	private boolean hasValidConnection() {
		// Also requires a known model and a firmware version that ConsoleModel accepts.
		return isConnected() && getDeviceConnection().getModel() != null &&
				getDeviceConnection().getModel() != ConsoleModel.UNKNOWN &&
				getDeviceConnection().getFirmwareVersion() != null &&
				ConsoleModel.isSupportedVersion(getDeviceConnection().getFirmwareVersion());
	}

	private boolean isReadyToUse() {
		// This is false while the tracker is available, so normalizeState then offers AVAILABLE
		// instead of CONNECTED.
		return hasValidConnection() && !isAvailable();
	}

	private void clearDeviceDetails() {
		getDeviceConnection().setModel(null);
		getDeviceConnection().setFirmwareVersion(null);
		getDeviceConnection().setDeviceName(null);
		getDeviceConnection().setDeviceAddress(null);
	}

	private ConnectionStatus normalizeState(ConnectionStatus state) {
		// The cases fall through: each requested status is tried, then the next weaker one.
		// Example: CONNECTED requested with a valid connection while isAvailable is true fails
		// isReadyToUse and returns AVAILABLE; with no device IP it falls all the way to
		// DISCONNECTED, and the device details are cleared.
		switch (state) {
			case CONNECTED: {
				if (isReadyToUse())
					return ConnectionStatus.CONNECTED;
			}
			case AVAILABLE: {
				if (hasValidConnection())
					return ConnectionStatus.AVAILABLE;
			}
			case CONNECTING: {
				if (isConnected())
					return ConnectionStatus.CONNECTING;
			}
			case DISCONNECTED: {
				break;
			}
			// Any other status returns DISCONNECTED without clearing the device details.
			default: {
				return ConnectionStatus.DISCONNECTED;
			}
		}
		clearDeviceDetails();
		return ConnectionStatus.DISCONNECTED;
	}

	public NetworkChangeType updateDeviceState(ConnectionStatus status) {
		ConnectionStatus normalized = normalizeState(status);
		ConnectionStatus current = getDeviceConnection().getStatus();

		// The normalized status is stored before the comparison, and the change type is computed
		// from the normalized status, not from the requested one.
		getDeviceConnection().setStatus(normalized);

		if (current == normalized) {
			return NetworkChangeType.NO_CHANGE;
		} else {
			return onDeviceConnectionStatusChanged(normalized);
		}
	}

	/**
	 * Monitors are notified when availability flips or reset is set. reset and loadDemoList are
	 * passed on to getDemoModeChange.
	 */
	public void updateEnabled(boolean demoMode, boolean reset, boolean loadDemoList) {
		boolean wasAvailable = isAvailable();

		// reset alone also enables. For example, if nothing is forced and the tracker was
		// available, demoMode and reset both false make enabled false, and monitors receive
		// DEMO_MODE_BECAME_DISABLED.
		this.enabled = demoMode || reset;

		if (wasAvailable != isAvailable() || reset)
			app.wifi.control.WifiMonitor.handleStateEvent(getDemoModeChange(wasAvailable, isAvailable(), reset, loadDemoList));
	}

	public void setCurrentAddress(InetAddress address) {
		currentAddress = address;
	}
}
