package app.network2;

import java.net.InetAddress;

import models.ConsoleModel;

/**
 * The NetworkInfo2 class is a holding place for network state data.
 *
 *
 */
public class NetworkInfo2 {

    /**
     * The ConnectionStatus enumerates possible connection statuses.
     *
     *
     */
    public enum ConnectionStatus {
        /**
         * ControlManager compares only against CONNECTED, so DISCONNECTED, CONNECTING and
         * AVAILABLE all take its not-connected paths.
         */
        DISCONNECTED, CONNECTING, AVAILABLE, CONNECTED
    }

    /**
     * status is the only field with a non-null default. Every other property stays null until its
     * setter is called, and the getters return that null.
     */
    private ConnectionStatus status;

    private InetAddress ipAddress;
    private ConsoleModel signal;

    private String ssid;
    private String deviceName;
    private String deviceAddress;


    /**
     * Construct a NetworkInfo2 object with default connection status of CONNECTING and wrap null
     * values around the other properties.
     */
    public NetworkInfo2() {
        // A fresh instance reports CONNECTING, not DISCONNECTED.
        this.status = ConnectionStatus.CONNECTING;
        this.ipAddress = null;
        this.signal = null;
        this.ssid = null;
        this.deviceName = null;
        this.deviceAddress = null;
    }

    /**
     * Returns the IP address if set.
     *
     * @return the IP address if set
     */
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns the Signal if set.
     *
     * @return the Signal if set
     */
    public ConsoleModel getSignal() {
        return signal;
    }

    /**
     * Returns the device name if set.
     *
     * @return the device name if set
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns the device address if set.
     *
     * @return the device address if set
     */
    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Returns the ConnectionStatus.
     *
     * @return the ConnectionStatus
     */
    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Returns the SSID if set.
     *
     * @return the SSID if set
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * Sets the IP address of this NetworkInfo2 instance.
     *
     * @param ipAddress the IP address
     */
    public void setIpAddress(InetAddress ipAddress) {
        // Setters store the value as given, null included, with no validation or notification.
        this.ipAddress = ipAddress;
    }

    /**
     * Sets the Signal of this NetworkInfo2 instance.
     *
     * @param signal the Signal
     */
    public void setSignal(ConsoleModel signal) {
        this.signal = signal;
    }

    /**
     * Sets the device name of this NetworkInfo2 instance.
     *
     * @param deviceName the device name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Sets the device address of this NetworkInfo2 instance.
     *
     * @param deviceAddress the device address
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Sets the ConnectionStatus of this NetworkInfo2 instance.
     *
     * @param status the ConnectionStatus
     */
    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    /**
     * Sets the SSID of this NetworkInfo2 instance.
     *
     * @param ssid the SSID
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

}
