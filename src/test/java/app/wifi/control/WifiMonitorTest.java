/*
 * Runs a WifiMonitor under Robolectric with the Wi-Fi system service removed. It checks that the
 * monitor reports demo mode enabled to its listening screen and shows a dialog offering demo mode.
 * Screen records each event in order, so the test compares the exact sequence.
 */
package app.wifi.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import app.network2.NetworkChangeType;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WifiMonitorTest {

    /** A screen that takes the monitor's events, as the main screen does. */
    public static class Screen extends Activity implements WifiStateListener {
        final List<NetworkChangeType> events = new ArrayList<>();

        @Override
        public void onWifiStateChanged(NetworkChangeType wifiEventType) {
            events.add(wifiEventType);
        }
    }

    @Test
    public void withoutTheWifiServiceTheMonitorOffersDemoMode() {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // Removed before the activity and the monitor are built, so the monitor finds no Wi-Fi
        // service from the start.
        context.removeSystemService(Context.WIFI_SERVICE);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        WifiMonitor monitor = new WifiMonitor(screen);
        try {
            // Runs whatever was posted to the main looper before the assertions check events and
            // the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(NetworkChangeType.DEMO_MODE_BECAME_ENABLED), screen.events);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The mixer cannot be reached. Continue in demo mode?", shadowOf(dialog).getMessage().toString());
        } finally {
            // In finally, so the listener is let go even when an assertion fails.
            monitor.unregisterListener();
        }
    }
}
