package mixerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.network2.NetworkInfo2;
import connection.ConnectionStateProvider.ConnectionState;
import launcher.AppHost;
import models.ConsoleModel;
import wifi.ConnectivityTracker;

/** Demo mode off and the console IP at the stand-in mixer: the app connects and subscribes its data. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerConnectTest {

    @Test
    public void connectsToTheMixerAtTheConsoleIp() throws Exception {
        LiveApp app = new LiveApp(false);
        try {
            app.host.waitFor("the ONLINE icon", 10000, () -> app.connectionIcon() == ConnectionState.CONNECTED.ordinal());
            NetworkInfo2 device = ConnectivityTracker.getInstance().getDeviceConnection();
            assertEquals(NetworkInfo2.ConnectionStatus.CONNECTED, device.getStatus());
            // The mixer's /info answer, read in its order: name, address, model, version.
            assertTrue(app.mixer.received().contains("/info"));
            assertEquals("Stand-in", device.getDeviceName());
            assertEquals(AppHost.MIXER_IP, device.getDeviceAddress());
            assertEquals(ConsoleModel.fromCode("XR18"), device.getSignal());
            // The status bar's data: input meters, bus links and mutes, the selected bus.
            app.host.waitFor("the status bar's subscriptions", 5000, () -> app.mixer.subscriptions().contains("msub_cross_INmtr")
                    && app.mixer.subscriptions().contains("fsub_cross_MBlnk")
                    && app.mixer.subscriptions().stream().anyMatch(s -> s.startsWith("bsub_StBar_MBcf1")));
        } finally {
            app.close();
        }
    }
}
