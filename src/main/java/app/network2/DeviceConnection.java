/*
 * Holds the state of one console connection as plain mutable fields: a status plus the console's
 * IP address, model, firmware version, device name and device address. Nothing here talks to the
 * network; callers fill the fields through setters and read them back through getters. The object
 * keeps no consistency between fields, so a CONNECTED status can sit beside a null IP address. No
 * method is synchronized.
 */
package app.network2;

import java.net.InetAddress;

import models.ConsoleModel;

/**
 * The DeviceConnection class is a holding place for network state data.
 *
 *
 */
public class DeviceConnection {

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

    /**
     * An InetAddress object, so no parsing happens here; deviceAddress below is a separate String
     * with no link to it.
     */
    private InetAddress ipAddress;
    private ConsoleModel model;

    /**
     * Free text, not compared or parsed anywhere in this class.
     */
    private String firmwareVersion;
    private String deviceName;
    private String deviceAddress;


    /**
     * Construct a DeviceConnection object with default connection status of CONNECTING and wrap null
     * values around the other properties.
     */
    public DeviceConnection() {
        // A fresh instance reports CONNECTING, not DISCONNECTED.
        this.status = ConnectionStatus.CONNECTING;
        // These null assignments match Java's defaults for reference fields; only the status line
        // changes the starting state.
        this.ipAddress = null;
        this.model = null;
        this.firmwareVersion = null;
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
     * Returns the console model if set.
     *
     * @return the console model if set
     */
    public ConsoleModel getModel() {
        return model;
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
        // Never null after construction unless setStatus is called with null.
        return status;
    }

    /**
     * Returns the firmware version if set.
     *
     * @return the firmware version if set
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Sets the IP address of this DeviceConnection instance.
     *
     * @param ipAddress the IP address
     */
    public void setIpAddress(InetAddress ipAddress) {
        // Setters store the value as given, null included, with no validation or notification.
        this.ipAddress = ipAddress;
    }

    /**
     * Sets the console model of this DeviceConnection instance.
     *
     * @param model the console model
     */
    public void setModel(ConsoleModel model) {
        this.model = model;
    }

    /**
     * Sets the device name of this DeviceConnection instance.
     *
     * @param deviceName the device name
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Sets the device address of this DeviceConnection instance.
     *
     * @param deviceAddress the device address
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Sets the ConnectionStatus of this DeviceConnection instance.
     *
     * @param status the ConnectionStatus
     */
    public void setStatus(ConnectionStatus status) {
        // Any status may follow any other; there is no transition check, so CONNECTED can go
        // straight back to CONNECTING.
        this.status = status;
    }

    /**
     * Sets the firmware version of this DeviceConnection instance.
     *
     * @param firmwareVersion the firmware version
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

}
