package app.network2;

/**
 * NetworkChangeType enumerates valid types of network changes.
 *
 *
 */
public enum NetworkChangeType {

    /**
     * No change since the last NetworkInfo state update.
     */
    NO_CHANGE,

    /**
     * The RSSI value of the network changed since the last NetworkInfo state update.
     */
    RSSI_VALUE_CHANGED,

    /**
     * The local device became connected to a network.
     */
    NETWORK_STATUS_BECAME_CONNECTED,

    /**
     * The local device became NOT connected to a network.
     */
    NETWORK_STATUS_BECAME_NOT_CONNECTED,

    /**
     * The local device changed its connection status but is still NOT connected.
     */
    NETWORK_STATUS_CHANGE_WITHIN_NOT_CONNECTED,

    /**
     * The console device connection status became CONNECTING.
     */
    DEVICE_CONNECTION_STATUS_BECAME_CONNECTING,

    /**
     * The console device connection status became AVAILABLE.
     */
    DEVICE_CONNECTION_STATUS_BECAME_AVAILABLE,

    /**
     * The connection to the console device became established.
     */
    DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED,

    /**
     * The connection to the console device was lost.
     */
    DEVICE_CONNECTION_STATUS_BECAME_LOST,

    /**
     * An unexpected network change was detected.
     */
    UNEXPECTED_NETWORK_CHANGE,

    /**
     * Demo mode became enabled.
     */
    DEMO_MODE_BECAME_ENABLED,

    /**
     * Demo mode just became enabled, load the default parameter definition list.
     */
    DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST,

    /**
     * Demo mode just became enabled, load the demo parameter definition list.
     */
    DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST,

    /**
     * Demo mode is enabled, load the default parameter definition list.
     */
    DEMO_MODE_IS_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST,

    /**
     * Demo mode is enabled, load the demo parameter definition list.
     */
    DEMO_MODE_IS_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST,

    /**
     * Demo mode became disabled.
     */
    DEMO_MODE_BECAME_DISABLED,

    /**
     * The WIFI lock status changed.
     */
    WIFI_LOCK_STATE_CHANGE,

    /**
     * The WIFI "keep active" feature became enabled.
     */
    WIFI_KEEP_ACTIVE_STATE_BECAME_ENABLED,

    /**
     * The WIFI "keep active" feature became disabled.
     */
    WIFI_KEEP_ACTIVE_STATE_BECAME_DISABLED,

    /**
     * The Console device responded to a ping.
     */
    DEVICE_RESPONSE_TO_PING,

    /**
     * The console device did not respond to a ping in time.
     */
    TIMEOUT_ON_PING,

    /**
     * The Console device responded to a dead man's handle message.
     */
    DEVICE_RESPONSE_TO_DEADMANS_HANDLE,

    /**
     * The console device did not respond to a dead man's handle message in time.
     */
    TIMEOUT_ON_DEADMANS_HANDLE
}
