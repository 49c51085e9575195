package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.BusMasterFaderTest.master;
import static views.BusMasterFaderTest.showMasterPage;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.Hand.topMargin;

import android.view.View;

import app.jalrator.AlbeRixMasterFragment.AlbeRixMasterId;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bus master fader live: while the selected bus is linked and the link does not join the faders
 * (/config/linkcfg/fdrmute off) a second cap drives the partner bus and the fader-mute switch shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusMasterFaderLiveTest {

    /** Buses 1 and 2 linked at the stand-in with separate faders; the app live on the bus master page. */
    static AppHost linkedPairOnMasterPage(StandInMixer mixer) throws Exception {
        // Both values are set before startApp, so the app finds the pair linked with separate
        // faders from its first read.
        mixer.set("/config/buslink/1-2", 1);
        mixer.set("/config/linkcfg/fdrmute", 0);
        AppHost host = new AppHost(false);
        showMasterPage(host, startApp(host, AppHost.MIXER_IP));
        return host;
    }

    @Test
    public void linkedBusesWithSeparateFadersGetTwoCapsThatSetEachBus() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            AppHost host = linkedPairOnMasterPage(mixer);
            View left = master(AlbeRixMasterId.FaderCap);
            View right = master(AlbeRixMasterId.FaderCapRight);
            View muteSwitch = master(AlbeRixMasterId.MuteRightLedControlSwitch);
            assertTrue(right.isShown());
            assertEquals(View.VISIBLE, muteSwitch.getVisibility());

            drag(left, 0, -100);
            // The left cap drives bus 1 and the right cap bus 2. A drag of 100 up must bring bus 1
            // above 0.8, and a drag of 100 down must bring bus 2 below 0.7.
            host.waitFor("bus 1 up on the mixer", 3000, () -> (Float) mixer.valueOf("/bus/1/mix/fader") > 0.8f);
            drag(right, 0, 100);
            host.waitFor("bus 2 down on the mixer", 3000, () -> (Float) mixer.valueOf("/bus/2/mix/fader") < 0.7f);
            // Checked again after the right drag, to show that it left bus 1 alone.
            assertTrue((Float) mixer.valueOf("/bus/1/mix/fader") > 0.8f);
            // The left cap went up 100 and the right cap down 100, so the left one must now sit
            // more than 150 px higher.
            host.waitFor("each cap at its bus's value", 3000, () -> topMargin(left) < topMargin(right) - 150);

            // Changed live while the page is shown: the second cap and the switch must go without
            // a restart.
            mixer.set("/config/linkcfg/fdrmute", 1);
            host.waitFor("one cap once the link joins the faders", 3000, () -> !right.isShown() && muteSwitch.getVisibility() == View.GONE);
        } finally {
            mixer.close();
        }
    }
}
