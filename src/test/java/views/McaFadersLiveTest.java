package views;

import static launcher.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.McaFadersTest.key;
import static views.McaFadersTest.level;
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
 * The MCA page's faders live: inputs assigned with the assign buttons, then the group fader moves
 * every input's send on the mixer by the same dB and the single-input fader its one input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class McaFadersLiveTest {

    /** Taps the group button, then the assign buttons of the given inputs, then the group button again. */
    static void assign(AppHost host, int group, int... inputs) throws Exception {
        tap(mca(key(McaControlId.McaAssButton1, group)));
        host.run(500);
        for (int input : inputs) {
            tap(mca(key(McaControlId.InputAssButton01, input)));
            host.run(300);
        }
        tap(mca(key(McaControlId.McaAssButton1, group)));
        host.run(800);
    }

    private static float db(StandInMixer mixer, String address) {
        return level().toDecibels(Hand.steps(mixer.valueOf(address), 160));
    }

    @Test
    public void groupAndSingleFadersSetTheMixersSends() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            String[] sends = {"/ch/01/mix/01/level", "/ch/02/mix/01/level", "/rtn/1/mix/01/level"};
            float[] levels = {0.75f, 0.5f, 0.25f};
            for (int i = 0; i < 3; i++) {
                mixer.set(sends[i], levels[i]);
            }
            AppHost host = new AppHost(false);
            startApp(host, AppHost.MIXER_IP);
            assign(host, 0, 0, 1, 17);
            assign(host, 1, 4);
            View group = mca(McaControlId.McaGroupFaderCap1);
            View single = mca(McaControlId.SingleChannelFaderCap2);
            host.waitFor("both faders", 3000, () -> group.isShown() && single.isShown());
            float[] before = new float[3];
            for (int i = 0; i < 3; i++) {
                before[i] = db(mixer, sends[i]);
            }

            drag(group, 0, -80);
            host.waitFor("all three sends raised", 3000, () -> (Float) mixer.valueOf(sends[2]) > 0.27f && (Float) mixer.valueOf(sends[0]) > 0.77f);
            host.run(300);
            float delta = db(mixer, sends[0]) - before[0];
            for (int i = 1; i < 3; i++) {
                assertEquals(sends[i], before[i] + delta, db(mixer, sends[i]), 0.6f);
            }

            drag(single, 0, -80);
            host.waitFor("the single input's send raised", 3000, () -> (Float) mixer.valueOf("/ch/05/mix/01/level") > 0.8f);
        } finally {
            mixer.close();
        }
    }
}
