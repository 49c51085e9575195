/*
 * Runs the app in demo mode and works the first landscape strip's cap, reading the send from the
 * AppComponents cache as an integer step of 161. strip() is the lookup that the live strip and
 * bus-selection tests share.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.Hand.doubleTap;
import static views.Hand.drag;
import static views.Hand.meterLevels;
import static views.Hand.startApp;
import static views.Hand.topMargin;
import static views.Hand.travel;
import static views.Hand.view;

import android.view.View;

import java.util.Map;

import app.alberix.AlbeRixState;
import app.jalrator.JalraTorStrip8Fragment;
import app.jalrator.JalraTorStrip8Fragment.InputElement;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The send faders of the first landscape strip page in demo mode: dragging the cap sets the
 * channel's send to the selected bus, a double tap sets 0 dB, and the meter moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelSendFadersTest {

    /**
     * Finds a view of JalraTorStrip8Fragment by its id key.
     */
    static <T extends View> T strip(InputElement key) {
        return view(JalraTorStrip8Fragment.class, 0, key);
    }

    @Test
    public void dragAndDoubleTapSetTheSendAndTheMeterMoves() throws Exception {
        AppHost host = new AppHost(true);
        startApp(host, null);
        Map<String, Object> cache = AppComponents.getInstance().getCache();
        // The fixed "0" pads a one-digit bus, so bus 1 gives /ch/01/mix/01/level.
        String send = "/ch/01/mix/0" + AlbeRixState.getInstance().getPrimaryBus() + "/level";
        View cap = strip(InputElement.JalraTorCap1);
        int travel = travel(strip(InputElement.JalraTorRunwayArea1));
        int before = (Integer) cache.get(send);
        int top = topMargin(cap);

        drag(cap, 0, 80);
        host.run(200);
        assertEquals("the cap follows the finger", top + 80, topMargin(cap));
        // 80 px is 80 / travel of the 160-step range, for example 32 steps down on a 400 px
        // runway, with 1 step allowed for rounding.
        assertEquals(before - Math.round(80f / travel * 160), (int) (Integer) cache.get(send), 1);

        doubleTap(cap);
        host.run(200);
        // 0 dB sits three quarters up: 0.75 * 160 = 120.
        assertEquals("0 dB of a 161-step send", 120, (int) (Integer) cache.get(send));
        // That step puts the cap a quarter of the travel down, truncated to whole pixels.
        assertEquals((int) (travel * 0.25f), topMargin(cap));

        assertTrue("the meter moves", meterLevels(host, strip(InputElement.InputLevelMeter1)).size() > 3);
    }
}
