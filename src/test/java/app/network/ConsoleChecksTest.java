/*
 * Tests how a console's answer is accepted along three paths. ConnectionManager takes a ping
 * result directly. DevicePinger exchanges real UDP datagrams with a socket the test binds on the
 * mixer's port. ConnectivityTracker is driven by network and Wi-Fi events. Each test builds its
 * own instance through fresh, so singleton state does not carry over between tests. The mixer's
 * address comes from the mixer.ip system property and falls back to loopback.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

import app.network2.DeviceConnection;
import models.ConsoleModel;
import osc.OscMessage;
import wifi.ConnectivityTracker;

/**
 * How a console's answer is judged: a known model with a firmware version the app supports is
 * accepted by the pinger, the connection manager and the tracker; the tracker takes Wi-Fi switched on
 * before any network state.
 */
public class ConsoleChecksTest {

    private static final String MIXER = System.getProperty("mixer.ip", "127.0.0.1");
    /** A firmware version the app accepts: the required one, which the stand-in mixer reports. */
    private static final String KNOWN = "1.16";
    /**
     * The model code the answers carry; fromCode gives the model that the assertions compare
     * against.
     */
    private static final ConsoleModel XR18 = ConsoleModel.fromCode("XR18");

    @Test
    public void pingAnswerWithAKnownVersionMakesTheConsoleAvailable() throws Exception {
        ConnectionManager manager = fresh(ConnectionManager.class);
        InetAddress console = InetAddress.getByName(MIXER);
        // No Wi-Fi yet: the address is kept and no ping goes out.
        manager.validate(true, MIXER, console);
        // The result carries the model code and the known firmware version, which should leave the
        // manager AVAILABLE with the XR18 model.
        manager.onPingResult(console, "XR18", KNOWN, "Stage", MIXER);
        assertEquals(DeviceConnection.ConnectionStatus.AVAILABLE, manager.getConnectionState());
        assertEquals(XR18, manager.getDeviceType());
    }

    @Test
    public void pingerAcceptsAKnownVersionBeforeItsTimeout() throws Exception {
        InetAddress console = InetAddress.getByName(MIXER);
        // The test's socket sits where the pinger sends, so it receives the ping packet itself.
        try (DatagramSocket mixer = new DatagramSocket(new InetSocketAddress(console, 10024))) {
            // receive waits at most 2 s, so a pinger that sends nothing fails the test instead of
            // hanging it.
            mixer.setSoTimeout(2000);
            DevicePinger pinger = DevicePinger.getInstance();
            pinger.ping(console);
            DatagramPacket ask = new DatagramPacket(new byte[1536], 1536);
            mixer.receive(ask);
            // The reply is an /info OSC message with name, address, model code and known version,
            // sent back to the address the ping came from.
            byte[] answer = new OscMessage("/info", Arrays.<Object>asList("Stage", MIXER, "XR18", KNOWN)).getBytes();
            mixer.send(new DatagramPacket(answer, answer.length, ask.getSocketAddress()));
            // Accepted: the receiver is let go at once, well before the 2 s timeout would.
            long end = System.currentTimeMillis() + 1000;
            // Polls every 20 ms for up to 1 s until the pinger has dropped its receiver.
            while (pinger.receiver != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertNull(pinger.receiver);
            assertFalse(DevicePinger.hasRejectedDevice());
        }
    }

    @Test
    public void connectedConsoleWithAKnownVersionStaysAvailable() throws Exception {
        ConnectivityTracker tracker = fresh(ConnectivityTracker.class);
        // The network state arrives before Wi-Fi is enabled, the opposite of the last test's
        // order.
        tracker.onNetworkStateChanged(NetworkInfo.State.CONNECTED);
        tracker.onWifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
        DeviceConnection device = tracker.getDeviceConnection();
        // Address, model and version are set before updateDeviceState, so that the update sees a
        // known model and version.
        device.setIpAddress(InetAddress.getByName(MIXER));
        device.setModel(XR18);
        device.setFirmwareVersion(KNOWN);
        tracker.updateDeviceState(DeviceConnection.ConnectionStatus.AVAILABLE);
        assertEquals(DeviceConnection.ConnectionStatus.AVAILABLE, device.getStatus());
        assertEquals(XR18, device.getModel());
    }

    @Test
    public void wifiSwitchedOnBeforeAnyNetworkStateCountsAsDisconnected() throws Exception {
        ConnectivityTracker tracker = fresh(ConnectivityTracker.class);
        // Only the Wi-Fi event arrives, with no network state before it.
        tracker.onWifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(ConnectivityTracker.ConnectionState.DISCONNECTED, tracker.getConnectionState());
    }

    /** A new instance of a singleton class, so no other test's state is in it. */
    private static <T> T fresh(Class<T> type) throws Exception {
        // A singleton's constructor may be private, hence setAccessible before newInstance.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
