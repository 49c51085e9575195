package views;

import static launcher.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.ChannelSendFadersTest.strip;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.Hand.topMargin;
import static views.Hand.travel;
import static views.Hand.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import app.alberix.AlbeRixState;
import app.jalrator.AlbeRixSelectionFragment;
import app.jalrator.AlbeRixSelectionFragment.AlbeRixSelectionId;
import app.jalrator.JalraTorStrip8Fragment.InputElement;
import app.jalrator.StatusBarFragment;
import app.jalrator.StatusBarFragment.StatusBarId;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bus dialog live: its six buttons show the mixer's bus names; a tap selects that bus, and the
 * strips' faders then show and set the sends to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusSelectionLiveTest {

    private static CompoundButton bus(int index) {
        // Maps a 0-based index to the selection id of the same ordinal, so the enum's order must
        // follow the buttons: index 4 is the button for bus 5.
        return view(AlbeRixSelectionFragment.class, -1, AlbeRixSelectionId.values()[index]);
    }

    @Test
    public void aBusButtonSelectsTheBusTheFadersSendTo() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            // Set before the app starts, so the value is already at hand when bus 5 is selected.
            mixer.set("/ch/01/mix/05/level", 0.25f);
            AppHost host = new AppHost(true);
            startApp(host, AppHost.MIXER_IP);
            View cap = strip(InputElement.JalraTorCap1);
            // Cap positions below are taken as fractions of this runway travel.
            int travel = travel(strip(InputElement.JalraTorRunwayArea1));

            view(StatusBarFragment.class, -1, StatusBarId.StatusBarAlbeRixInfoButtonContainer).performClick();
            host.run(500);
            for (int i = 0; i < 6; i++) {
                // The texts are trimmed before they are compared with the mixer's bus names.
                assertEquals("Bus " + (i + 1), bus(i).getText().toString().trim());
            }
            tap(bus(4));
            host.run(300);
            // The selected bus is 1-based, unlike the button index.
            assertEquals(5, AlbeRixState.getInstance().getSelectedBus());
            for (int i = 0; i < 6; i++) {
                // Only the tapped button is checked; all the others are clear.
                assertEquals("bus " + (i + 1), i == 4, bus(i).isChecked());
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // A send of 0.25 puts the cap 0.75 of the travel down, for example 300 px on a 400 px
            // runway.
            host.waitFor("bus 5's send on the cap", 3000, () -> topMargin(cap) == Math.round(0.75f * travel));
            drag(cap, 0, -80);
            host.waitFor("the send to bus 5 raised", 3000, () -> (Float) mixer.valueOf("/ch/01/mix/05/level") > 0.3f);
            assertTrue("bus 1's send is left alone", mixer.valueOf("/ch/01/mix/01/level").equals(0.75f));
        } finally {
            mixer.close();
        }
    }
}
