/*
 * Runs one live session through three phases on the same app: a steady connection held past the
 * mixer's lease, then the mixer closed, then a new mixer started at the same address. status reads
 * the tracked device's state, lostNotification scans posted notifications by title, and count
 * tallies exact lines in the mixer's log of received messages. The subscribe count taken once the
 * start has settled is the baseline that the lease phase must not raise.
 */
package mixerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.network2.DeviceConnection.ConnectionStatus;
import connection.ConnectionStateProvider.ConnectionState;
import launcher.AppHost;
import mixer.StandInMixer;
import wifi.ConnectivityTracker;

/**
 * /renew keeps the subscriptions past the mixer's lease; a mixer that stops answering is reported
 * lost (state, icon, notification), and once it answers again the app reconnects and subscribes anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerLossAndReconnectTest {

    private static final String METERS = "msub_cross_INmtr";
    /**
     * The exact line the mixer logs for the meters subscription; count matches it whole, so other
     * subscriptions never add to it.
     */
    private static final String SUBSCRIBE = "/batchsubscribe " + METERS + " /meters/1 -1 -1 1";

    private static ConnectionStatus status() {
        return ConnectivityTracker.getInstance().getDeviceConnection().getStatus();
    }

    private static boolean lostNotification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null", so a notification without
            // a title simply does not match instead of throwing.
            if ("Mixer connection lost".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    private static long count(List<String> log, String message) {
        return log.stream().filter(message::equals).count();
    }

    @Test
    public void keptAliveThenLostThenReconnected() throws Exception {
        LiveApp app = new LiveApp(false);
        try {
            app.host.waitFor("the meters subscribed", 10000, () -> status() == ConnectionStatus.CONNECTED
                    && app.mixer.subscriptions().contains(METERS));
            // The start settles first: an /info ping answered just after the connect subscribes once more.
            long[] seen = {-1, 0};
            // seen[0] holds the last count and seen[1] the wall-clock time it last changed; the -1
            // start makes the first poll record a time.
            app.host.waitFor("3 s without a new subscription", 15000, () -> {
                long n = count(app.mixer.received(), SUBSCRIBE);
                if (n != seen[0]) {
                    seen[0] = n;
                    seen[1] = System.currentTimeMillis();
                }
                // The wait ends 3 s of wall-clock time after the last new subscribe line, within
                // the 15 s limit.
                return System.currentTimeMillis() - seen[1] > 3000;
            });
            long subscribes = count(app.mixer.received(), SUBSCRIBE);

            // Longer than the mixer's 10 s lease: the renewals keep the subscription, none is made anew.
            app.host.run(StandInMixer.LEASE_MS + 1500);
            // The run lasted 1.5 s past the mixer's lease, so only renewals can have kept METERS
            // listed.
            assertTrue(app.mixer.subscriptions().contains(METERS));
            assertTrue(app.mixer.received().contains("/renew " + METERS));
            // Equal to the settled baseline, so no renewal fell back to a fresh subscribe.
            assertEquals(subscribes, count(app.mixer.received(), SUBSCRIBE));
            assertEquals(ConnectionStatus.CONNECTED, status());

            // Once closed, the mixer leaves the app unanswered; the wait needs the state, the icon
            // and the notification together.
            app.mixer.close();
            app.host.waitFor("console lost", 10000, () -> status() == ConnectionStatus.DISCONNECTED
                    && app.connectionIcon() == ConnectionState.DISCONNECTED.ordinal() && lostNotification());

            // Reassigned so that finally closes the new mixer rather than the closed one.
            app.mixer = AppHost.startMixer();
            // The !lostNotification condition requires the loss notification to be withdrawn once
            // the app reconnects.
            app.host.waitFor("reconnected and subscribed again", 15000, () -> status() == ConnectionStatus.CONNECTED
                    && app.connectionIcon() == ConnectionState.CONNECTED.ordinal() && !lostNotification()
                    && app.mixer.subscriptions().contains(METERS) && app.mixer.subscriptions().contains("fsub_cross_MBlnk"));
        } finally {
            app.close();
        }
    }
}
