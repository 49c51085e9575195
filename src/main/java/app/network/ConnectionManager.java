/*
 * Tracks the connection to one console device in a local DeviceConnection record, built from the
 * shared ConnectivityTracker record and a requested address. validate() clears that record and
 * picks a ValidationResult from the Wi-Fi state and modes. For some results it starts a
 * DevicePinger ping. DevicePinger later calls onPingResult, which fills in or clears the device
 * identity. pushDeviceState then copies the local record into the tracker's record.
 */
package app.network;

import app.network2.NetworkChangeType;
import app.network2.DeviceConnection;
import app.wifi.stub.ConsoleLinkException;
import models.ConsoleModel;
import wifi.ConnectivityTracker;

import java.net.InetAddress;

public class ConnectionManager {
	/**
	 * Eager singleton created at class load; the private constructor keeps it the only instance.
	 */
	private static ConnectionManager instance = new ConnectionManager();
	/**
	 * Shared tracker whose DeviceConnection is read by validate and overwritten by
	 * pushDeviceState.
	 */
	private final ConnectivityTracker wifiState = ConnectivityTracker.getInstance();
	private final DeviceConnection deviceState = new DeviceConnection();
	static final NetworkChangeType fallbackDevice = null;

	private ConnectionManager() {
	}

	/**
	 * Clears only the identity fields; IP and status stay, so onPingResult can set DISCONNECTED
	 * first and keep it.
	 */
	private void resetDevice() {
		deviceState.setModel(null);
		deviceState.setFirmwareVersion(null);
		deviceState.setDeviceName(null);
		deviceState.setDeviceAddress(null);
	}

	public enum ValidationResult {
		UNCHANGED_CONNECTING,
		UNCHANGED_AVAILABLE,
		UNCHANGED_CONNECTED,
		UNCHANGED_DISCONNECTED,
		VALID_BUT_IN_OFFLINE_MODE,
		VALID_BUT_IN_DEMO_MODE,
		VALID_BUT_NO_WIFI,
		VALID,
		INVALID_AND_NO_WIFI,
		INVALID_BUT_WIFI,
		INVALID_IP_CONFLICT,
		ERROR_ON_PING;
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Copies only identity fields; validate has already set IP and status before calling this.
	 */
	private void applyDeviceState(DeviceConnection info) {
		deviceState.setModel(info.getModel());
		deviceState.setFirmwareVersion(info.getFirmwareVersion());
		deviceState.setDeviceName(info.getDeviceName());
		deviceState.setDeviceAddress(info.getDeviceAddress());
	}

	/**
	 * Clears all six fields, so no value from an earlier validation survives into a branch that
	 * does not set it.
	 */
	public void disconnect() {
		deviceState.setIpAddress(null);
		deviceState.setStatus(null);
		resetDevice();
	}

	/**
	 * Overwrites every field of the tracker's record, nulls included, with the local values.
	 */
	public void pushDeviceState() {
    DeviceConnection networkInfo = wifiState.getDeviceConnection();

    // deviceState is pushed downstream
    networkInfo.setIpAddress( deviceState.getIpAddress() );
    networkInfo.setStatus( deviceState.getStatus() );
    networkInfo.setModel( deviceState.getModel() );
    networkInfo.setFirmwareVersion( deviceState.getFirmwareVersion() );
    networkInfo.setDeviceName( deviceState.getDeviceName() );
    networkInfo.setDeviceAddress( deviceState.getDeviceAddress() );
	}

	/**
	 * sampleAddress must be non-null. The ping it may start is the only source of ConsoleLinkException
	 * here.
	 */
	public ValidationResult validate(boolean doesDeviceNeedCheck, String sampleAddress, InetAddress requestedAddress) throws ConsoleLinkException {
    ValidationResult validation = ValidationResult.UNCHANGED_DISCONNECTED;
    // Set only for the VALID and VALID_BUT_IN_OFFLINE_MODE outcomes; no other result starts a
    // ping.
    boolean pingNow = false;
		disconnect();
		// Wi-Fi counts as present only in the tracker's CONNECTED state.
		boolean hasWifi = wifiState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED;
    InetAddress currentAddress = wifiState.getDeviceConnection().getIpAddress();
		if (currentAddress != null && sampleAddress.equals(currentAddress.getHostAddress()) && !wifiState.isAvailable()) {
			// Returns before any field is set, so the record stays fully cleared by disconnect.
			if (wifiState.getCurrentAddress() != null && wifiState.getCurrentAddress().equals(requestedAddress)) {
				// The requested address is this device's own address.
				return ValidationResult.INVALID_IP_CONFLICT;
			}
			deviceState.setIpAddress(currentAddress);
			DeviceConnection networkInfo = wifiState.getDeviceConnection();
			DeviceConnection.ConnectionStatus status = networkInfo.getStatus();
			// The tracker's status is kept unless a branch below replaces it.
			deviceState.setStatus(status);
			switch (status) {
				case DISCONNECTED:
				default:
					if (hasWifi) {
						if (wifiState.isAvailable()) {
							validation = ValidationResult.VALID_BUT_IN_DEMO_MODE;
							deviceState.setStatus(DeviceConnection.ConnectionStatus.AVAILABLE);
						} else {
              // With Wi-Fi, a device not yet connected is marked CONNECTING and pinged.
              validation = ValidationResult.VALID;
              deviceState.setStatus(DeviceConnection.ConnectionStatus.CONNECTING);
              pingNow = true;
						}
					} else {
						// Without Wi-Fi the status copied from the tracker is left as it is.
						validation = ValidationResult.UNCHANGED_DISCONNECTED;
					}
					break;
				case CONNECTING:
          validation = ValidationResult.UNCHANGED_CONNECTING;
					break;
				case AVAILABLE:
					// AVAILABLE and CONNECTED devices already have known identity fields, so these
					// are copied instead of pinging again.
					applyDeviceState(networkInfo);
					validation = ValidationResult.UNCHANGED_AVAILABLE;
					break;
				case CONNECTED:
					applyDeviceState(networkInfo);
					validation = ValidationResult.UNCHANGED_CONNECTED;
					break;
			}
		} else {
			// Without a device check no address is kept and the result depends only on Wi-Fi.
			if (!doesDeviceNeedCheck) {
				deviceState.setIpAddress(null);
				deviceState.setStatus(DeviceConnection.ConnectionStatus.DISCONNECTED);
				validation = hasWifi ? ValidationResult.INVALID_BUT_WIFI : ValidationResult.INVALID_AND_NO_WIFI;
			} else {
				// The requested address is stored even without Wi-Fi, but a ping needs pingNow as
				// well.
				deviceState.setIpAddress(requestedAddress);
				if (hasWifi) {
					deviceState.setStatus(DeviceConnection.ConnectionStatus.CONNECTING);
					// Offline mode is tested before isAvailable, so when both hold the result is
					// offline mode with a ping.
					if (wifiState.isOfflineMode()) {
						validation = ValidationResult.VALID_BUT_IN_OFFLINE_MODE;
						pingNow = true;
					} else if (wifiState.isAvailable()) {
						validation = ValidationResult.VALID_BUT_IN_DEMO_MODE;
					} else {
						validation = ValidationResult.VALID;
						pingNow = true;
					}
				} else {
					deviceState.setStatus(DeviceConnection.ConnectionStatus.DISCONNECTED);
					validation = ValidationResult.VALID_BUT_NO_WIFI;
				}
			}
		}

		// A ConsoleLinkException from ping leaves validate after deviceState has already been
		// updated.
		if (deviceState.getIpAddress() != null && pingNow) {
      DevicePinger.getInstance().ping(deviceState.getIpAddress());
		}
		return validation;
	}

	/**
	 * These getters read the local record, which the tracker sees only after pushDeviceState.
	 */
	public InetAddress getAddress() {
		return deviceState.getIpAddress();
	}

  public ConsoleModel getDeviceType() {
    return deviceState.getModel();
  }

  public DeviceConnection.ConnectionStatus getConnectionState() {
		return deviceState.getStatus();
	}

  public String getFirmwareVersion() {
    return deviceState.getFirmwareVersion();
  }

	public void onPingResult(InetAddress source, String deviceCode, String deviceVersion, String deviceName, String deviceAddress) {
    InetAddress targetAddress = deviceState.getIpAddress();
    // Answers from any address other than the stored IP are ignored; with no stored IP nothing
    // matches.
    if (source.equals(targetAddress)) {
			boolean failure = false;
			ConsoleModel deviceType = ConsoleModel.fromCode(deviceCode);
			// Only a known model whose version isSupportedVersion accepts is stored as AVAILABLE.
			if (deviceType != null && deviceType != ConsoleModel.UNKNOWN) {
				if (ConsoleModel.isSupportedVersion(deviceVersion)) {
					deviceState.setStatus(DeviceConnection.ConnectionStatus.AVAILABLE);
          deviceState.setModel(deviceType);
          deviceState.setFirmwareVersion(deviceVersion);
          deviceState.setDeviceName(deviceName);
          deviceState.setDeviceAddress(deviceAddress);
				} else {
          failure = true;
        }
			} else {
        failure = true;
      }

      // On failure the IP stays stored while status and identity are cleared.
      if (failure) {
				deviceState.setStatus(DeviceConnection.ConnectionStatus.DISCONNECTED);
        resetDevice();
			}
		}
	}

}
