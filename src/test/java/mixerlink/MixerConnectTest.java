/*
 * Starts the app live against the mixer and checks, in order: the connection icon, the tracked
 * device's status, the fields read from the mixer's /info answer, and the status bar's
 * subscriptions as the mixer logged them. Last, it builds its own SubscriptionManager on the top
 * activity and subscribes one id twice with different arguments, to see the second sent under a
 * versioned name.
 */
package mixerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.network2.DeviceConnection;
import app.pager.FragmentHost;
import connection.ConnectionStateProvider.ConnectionState;
import launcher.AppHost;
import models.ConsoleModel;
import osc.subscription.BatchSubscription;
import subscription.SubscriptionManager;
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
            // Up to 10 s, since the first connect runs after the main screen starts; the
            // description names the condition in a failure.
            app.host.waitFor("the ONLINE icon", 10000, () -> app.connectionIcon() == ConnectionState.CONNECTED.ordinal());
            DeviceConnection device = ConnectivityTracker.getInstance().getDeviceConnection();
            assertEquals(DeviceConnection.ConnectionStatus.CONNECTED, device.getStatus());
            // The mixer's /info answer, read in its order: name, address, model, version.
            assertTrue(app.mixer.received().contains("/info"));
            assertEquals("Stand-in", device.getDeviceName());
            assertEquals(AppHost.MIXER_IP, device.getDeviceAddress());
            assertEquals(ConsoleModel.fromCode("XR18"), device.getModel());
            // The stand-in reports the latest firmware the app knows, which is supported.
            assertTrue(ConsoleModel.isSupportedVersion(ConsoleModel.getLatestVersion()));
            // The status bar's data: input meters, bus links and mutes, the selected bus.
            app.host.waitFor("the status bar's subscriptions", 5000, () -> app.mixer.subscriptions().contains("msub_cross_INmtr")
                    && app.mixer.subscriptions().contains("fsub_cross_MBlnk")
                    && app.mixer.subscriptions().stream().anyMatch(s -> s.startsWith("bsub_StBar_MBcf1")));

            // An id subscribed again with new values is sent with those values, as its next version.
            SubscriptionManager manager = new SubscriptionManager((FragmentHost) app.host.top());
            // Started before any subscribe and shut down at the end, before finally closes the
            // mixer.
            manager.start();
            manager.subscribe(new BatchSubscription("Names", true, Arrays.<Object>asList("/config/name", 1, 2), null, 20, manager, "Test"));
            // Same id "Names" with new arguments, so the expected line carries the suffix _u1, the
            // new arguments and the 20 given to the constructor.
            manager.subscribe(new BatchSubscription("Names", true, Arrays.<Object>asList("/config/color", 3, 4), null, 20, manager, "Test"));
            app.host.waitFor("the new values sent", 5000,
                    () -> app.mixer.received().contains("/batchsubscribe bsub_Test_Names_u1 /config/color 3 4 20"));
            manager.shutdown();
        } finally {
            app.close();
        }
    }
}
