/*
 * Runs the app against an in-process mixer and checks a round trip: a drag on the third strip's
 * pan popup must reach the mixer's store, and the strip's indicator must then light the side of
 * the value the app gets back. The mixer is started and its link stored before the app starts, and
 * the try/finally closes the mixer's socket whatever the outcome.
 */
package views;

import static org.junit.Assert.assertEquals;
import static views.ChannelSendFadersTest.strip;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.PanControlsTest.close;
import static views.PanControlsTest.lit;
import static views.PanControlsTest.open;

import com.velrario.android.control.androidextended.views.paramcontroller.PanCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;

import app.jalrator.JalraTorStrip8Fragment.InputElement;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pan popup live: with buses 1-2 linked on the stand-in mixer, the slider sets the channel's pan
 * to bus 1 on the mixer, and the strip's indicator shows the value that comes back.
 * Legacy graphics, so that {@link Drawn} can record the draw calls (the indicator's bars); it has no
 * text metrics, hence {@link TextBounds}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {TextBounds.class, Drawn.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PanControlsLiveTest {

    @Test
    public void theSliderSetsTheMixersPanAndTheIndicatorShowsIt() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            // Storing the link before startApp means the app's first reads already find buses 1
            // and 2 paired, so the third strip shows a pan indicator and /ch/03/mix/01/pan is its
            // address on the mixer.
            mixer.set("/config/buslink/1-2", 1);
            AppHost host = new AppHost(true);
            startApp(host, AppHost.MIXER_IP);
            PanViewScale indicator = strip(InputElement.InputPanImage3);
            host.waitFor("the pan indicators of the linked bus", 3000, indicator::isShown);
            // The mixer seeds a pan it has never stored at 0.5, the centre, so at the start
            // neither side has an opaque bar.
            assertEquals(0, lit(indicator)[0] + lit(indicator)[1]);

            PanCapMoveable slider = open(host, indicator);
            drag(slider, 100, 0);
            // The mixer keeps pans as floats from 0 to 1, so a 100 px drag to the right must take
            // the value past 0.55, just beyond the centre.
            host.waitFor("the pan on the mixer", 3000, () -> (Float) mixer.valueOf("/ch/03/mix/01/pan") > 0.55f);
            host.waitFor("the right side lit", 3000, () -> lit(indicator)[1] > 0 && lit(indicator)[0] == 0);
            close(host);
        } finally {
            // Closing the socket ends the mixer's receiver thread, whose receive then throws, and
            // its pusher loop, which runs only while the socket is open.
            mixer.close();
        }
    }
}
