package views;

import static org.junit.Assert.assertTrue;
import static views.ChannelSendFadersTest.strip;
import static views.Hand.background;
import static views.Hand.doubleTap;
import static views.Hand.drag;
import static views.Hand.meterLevels;
import static views.Hand.startApp;
import static views.Hand.topMargin;
import static views.Hand.travel;
import static views.Hand.waitFor;

import android.view.View;

import app.jalrator.JalraTorStrip8Fragment.InputElement;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The send faders of the first landscape strip page, live against the stand-in mixer: the drag and the
 * double tap set the mixer's send, and the cap shows the mixer's value and the channel colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelSendFadersLiveTest {

    @Test
    public void dragAndDoubleTapSetTheMixersSendAndTheCapShowsItsValueAndColour() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            AppHost host = new AppHost(true);
            startApp(host, AppHost.MIXER_IP);
            View cap = strip(InputElement.JalraTorCap1);
            int travel = travel(strip(InputElement.JalraTorRunwayArea1));
            String send = "/ch/01/mix/01/level";
            host.waitFor("the mixer's 0 dB on the cap", 3000, () -> topMargin(cap) == (int) (travel * 0.25f));

            drag(cap, 0, 80);
            // 80 px down lowers the send by 80 / travel; on a 400 px runway that gives 0.75 - 0.2
            // = 0.55.
            float lower = 0.75f - 80f / travel;
            host.waitFor("the lower send on the mixer", 3000, () -> Math.abs((Float) mixer.valueOf(send) - lower) < 0.01f);
            // A tolerance of 2 px, since the value comes back from the mixer and is turned into
            // pixels again.
            host.waitFor("the cap at the mixer's value", 3000, () -> Math.abs(topMargin(cap) - (int) (travel * 0.25f) - 80) <= 2);

            doubleTap(cap);
            // The double tap must land on exactly 0.75 at the mixer.
            host.waitFor("0 dB on the mixer", 3000, () -> mixer.valueOf(send).equals(0.75f));

            mixer.set(send, 0.25f);
            // 0.25 set at the mixer moves the cap three quarters of the travel down.
            host.waitFor("the mixer's change on the cap", 3000, () -> topMargin(cap) == Math.round(0.75f * travel));

            // The stand-in's channel 1 is red (colour 1): the cap shows the red cap bitmap.
            assertTrue(background(cap), background(cap).contains("_red_"));
            // Colour 2 is expected to switch the cap to the green bitmap.
            mixer.set("/ch/01/config/color", 2);
            // This waitFor also takes a supplier, so a timeout reports the last background it saw.
            waitFor(host, "the green cap", 3000, () -> background(cap).contains("_green_"), () -> background(cap));

            // The meter must have yielded more than three levels while it was sampled.
            assertTrue("the meter moves", meterLevels(host, strip(InputElement.InputLevelMeter1)).size() > 3);
        } finally {
            mixer.close();
        }
    }
}
