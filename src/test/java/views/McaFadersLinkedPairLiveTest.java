/*
 * Starts the app live against a mixer with buses 1 and 2 linked and bus 2 chosen, assigns inputs 1
 * and 2 to MCA 1 and drags its group fader up. The sends checked are those on mix/01. After the
 * move the test waits 2.5 s to show that neither the mixer values nor the cap's top margin drift
 * back.
 */
package views;

import static org.junit.Assert.assertEquals;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.Hand.topMargin;
import static views.McaFadersLiveTest.assign;
import static views.McaFadersTest.mca;

import android.view.View;

import app.jalrator.McaFaderFragment.McaControlId;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The MCA group fader live on the even bus of a linked pair (buses 1-2 linked, bus 2 chosen): the
 * move sets the pair's sends on the mixer and stays, on the mixer and on the cap. A class of its
 * own, as a second start of the app in one process would share the first one's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class McaFadersLinkedPairLiveTest {

    @Test
    public void groupMoveOnALinkedPairsEvenBusStays() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            // Mixer state and the selection preference are set before the app starts, so its first
            // sync already sees the link and bus 2; commit writes the preference synchronously.
            mixer.set("/config/buslink/1-2", 1);
            String[] sends = {"/ch/01/mix/01/level", "/ch/02/mix/01/level"};
            mixer.set(sends[0], 0.5f);
            mixer.set(sends[1], 0.25f);
            AppHost.globalPreferences().edit().putInt("alberix_selection_connected", 2).commit();
            AppHost host = new AppHost(false);
            startApp(host, AppHost.MIXER_IP);
            assign(host, 0, 0, 1);
            View cap = mca(McaControlId.McaGroupFaderCap1);
            host.waitFor("the group fader", 3000, cap::isShown);

            drag(cap, 0, -80);
            // A rise of /ch/02's send past its 0.25 start shows the move reached the mixer at all.
            host.waitFor("bus 1's sends raised", 3000, () -> (Float) mixer.valueOf(sends[1]) > 0.27f);
            host.run(300);
            float[] moved = {(Float) mixer.valueOf(sends[0]), (Float) mixer.valueOf(sends[1])};
            int top = topMargin(cap);
            // The 2.5 s gives time for anything that would pull the cap or the sends back; the
            // values must hold within 0.001.
            host.run(2500);
            assertEquals("the cap stays", top, topMargin(cap));
            for (int i = 0; i < 2; i++) {
                assertEquals(sends[i], moved[i], (Float) mixer.valueOf(sends[i]), 0.001f);
            }
        } finally {
            mixer.close();
        }
    }
}
