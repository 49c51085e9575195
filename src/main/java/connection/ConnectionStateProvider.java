/*
 * Answers settings reads for the "/app/connection" target with the ordinal of a connection state.
 * It checks the connectivity tracker first and then the device connection status; any other target
 * gives null.
 */
package connection;

import app.mixer.Parameter;
import app.network2.DeviceConnection;
import state.SettingsReader;
import wifi.ConnectivityTracker;

public class ConnectionStateProvider implements SettingsReader {
    @Override
    public Object getValue(String target, Parameter parameter) {

        if ("/app/connection".equals(target)) {
            if (ConnectivityTracker.getInstance().isAvailable()) {
                return ConnectionState.DEMO_MODE.ordinal();
            }
            if (ConnectivityTracker.getInstance().getDeviceConnection().getStatus() != DeviceConnection.ConnectionStatus.CONNECTED) {
                return ConnectionState.DISCONNECTED.ordinal();
            }
            return ConnectionState.CONNECTED.ordinal();
        }

        return null;
    }

    /**
     * Callers receive ordinals, so DEMO_MODE is 0, DISCONNECTED is 1 and CONNECTED is 2;
     * reordering the constants changes these values.
     */
    public enum ConnectionState {
        DEMO_MODE, DISCONNECTED, CONNECTED, CONNECTED_DESITY_TESTIMAGE,
    }
}
