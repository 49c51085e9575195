/*
 * Sets mute, mute-group and DCA state on a started mixer, starts the app live and reads the first
 * eight strips' mute LEDs as a string of levels, one digit per channel. Clearing the mute-group
 * preference and then the DCA preference on the mixer must relight the LEDs each rule had forced
 * off.
 */
package views;

import static org.junit.Assert.assertEquals;
import static views.ChannelSendFadersTest.strip;
import static views.Hand.startApp;
import static views.Hand.waitFor;

import android.widget.ImageView;

import app.jalrator.JalraTorStrip8Fragment.InputElement;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The strips' mute LEDs live: each shows its channel's on state (level 1 on, 0 off = MUTE), forced
 * off while the mute-group preference is on and a mute group of the channel is on, or while the
 * DCA preference is on and a DCA of the channel is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuteLedsLiveTest {

    private static String leds() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Relies on the eight LED keys being consecutive from InputMuteLed1; level 1 is on and
            // 0 off.
            ImageView led = strip(InputElement.values()[InputElement.InputMuteLed1.ordinal() + i]);
            shown.append(led.getDrawable().getLevel());
        }
        return shown.toString();
    }

    @Test
    public void ledsShowTheOnStateAndTheMuteGroupAndDcaRules() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            mixer.set("/ch/01/mix/on", 0);
            mixer.set("/-prefs/hardmute", 1);
            mixer.set("/config/mute/1", 0);
            mixer.set("/config/mute/2", 1);
            mixer.set("/config/mute/3", 0);
            mixer.set("/config/mute/4", 1);
            // The group values are bit masks: 2 is bit 1 (group 2), 5 is bits 0 and 2 (groups 1
            // and 3), and 8 is bit 3 (group 4).
            mixer.set("/ch/02/grp/mute", 2);  // group 2, on
            mixer.set("/ch/03/grp/mute", 5);  // groups 1 and 3, both off
            mixer.set("/ch/04/grp/mute", 8);  // group 4, on
            mixer.set("/-prefs/dcamute", 1);
            mixer.set("/dca/1/on", 0);
            mixer.set("/dca/2/on", 1);
            mixer.set("/dca/3/on", 1);
            mixer.set("/dca/4/on", 1);
            mixer.set("/ch/05/grp/dca", 1);   // DCA 1, off
            mixer.set("/ch/06/grp/dca", 6);   // DCAs 2 and 3, both on
            AppHost host = new AppHost(true);
            startApp(host, AppHost.MIXER_IP);
            // Traced per channel: 1 is off by mix/on 0, 2 and 4 are in an active mute group, 3 is
            // only in inactive groups, 5 is in the off DCA 1, 6 is in DCAs that are on, and 7 and
            // 8 are untouched, hence 00100111.
            waitFor(host, "the LEDs", 3000, () -> leds().equals("00100111"), MuteLedsLiveTest::leds);

            mixer.set("/-prefs/hardmute", 0);
            mixer.set("/ch/01/mix/on", 1);
            // Channel 1 is on again and mute groups no longer count, so only channel 5, still held
            // off by DCA 1, reads 0.
            waitFor(host, "the LEDs without the mute-group rule", 3000, () -> leds().equals("11110111"), MuteLedsLiveTest::leds);
            mixer.set("/-prefs/dcamute", 0);
            host.waitFor("all on", 3000, () -> leds().equals("11111111"));
            // Asserted again after the wait, so the test also checks the exact final string
            // directly.
            assertEquals("11111111", leds());
        } finally {
            mixer.close();
        }
    }
}
