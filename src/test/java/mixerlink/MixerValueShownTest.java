/*
 * Starts live in landscape and reads the screen's texts from the decor view. It waits for the
 * mixer's default channel name, renames channel 1 on the mixer, and waits until the old text is
 * gone and the new one shows. Then it waits for channel 1's meter bar to gain level.
 */
package mixerlink;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.velrario.android.control.app.xairq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import launcher.AppHost;

/** Values held on the mixer reach the input strips: a renamed channel, and its meter. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerValueShownTest {

    @Test
    public void mixerValuesShowOnTheStrips() throws Exception {
        LiveApp app = new LiveApp(true);
        try {
            View screen = app.host.top().getWindow().getDecorView();
            app.host.waitFor("the mixer's channel names", 10000, () -> AppHost.texts(screen).contains("Ch 01"));

            app.mixer.set("/ch/01/config/name", "Vox");
            // Requiring Ch 01 to be gone as well rules out the new name showing somewhere while
            // channel 1 keeps the old one.
            app.host.waitFor("the new name after the next push", 5000, () -> AppHost.texts(screen).contains("Vox") && !AppHost.texts(screen).contains("Ch 01"));

            // Channel 1's meter (pushed as a blob of levels) fills its bar; no demo meters run here.
            View meter = app.host.top().findViewById(R.id.jalrator_single_fader_control_singlefader_meter);
            assertTrue(meter.isShown());
            // Layer 1 of the meter background is the bar; a level above 0 means meter data
            // arrived.
            app.host.waitFor("channel 1's meter", 5000, () -> ((LayerDrawable) meter.getBackground()).getDrawable(1).getLevel() > 0);
        } finally {
            app.close();
        }
    }
}
