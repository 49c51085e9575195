/*
 * Drives the demo-mode app through its pan parts and reads the result in two ways: the app's
 * parameter cache and the draw calls that Drawn records. bars counts the recorded accent-coloured
 * bars on each side of a view's centre, and lit keeps only the opaque ones. open taps an indicator
 * and returns the slider in the newest dialog, and close presses that dialog's OK button.
 * PanControlsLiveTest reuses all four helpers. The second test builds pan parts directly, in
 * orders and with pieces the running app would not use, and checks that none of them fails.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static views.ChannelSendFadersTest.strip;
import static views.Hand.doubleTap;
import static views.Hand.drag;
import static views.Hand.rightMargin;
import static views.Hand.startApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.velrario.android.control.androidextended.views.paramcontroller.PanCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;
import com.velrario.android.control.app.xairq.R;

import java.util.Map;

import app.alberix.AlbeRixState;
import app.dialogs.PanSliderDialog;
import app.jalrator.JalraTorStrip8Fragment.InputElement;
import app.pan.ChannelPanView;
import app.pan.FaderChannelView;
import app.pan.PanControl;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The strips' pan indicators and the pan popup in demo mode (the demo's bus is a linked pair, which
 * has pans): a tap on an indicator opens the popup for that channel, dragging its slider sets the
 * channel's pan to the bus and the indicator shows it, a double tap centres it.
 * Legacy graphics, so that {@link Drawn} can record the draw calls (the indicator's bars); it has no
 * text metrics, hence {@link TextBounds}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {TextBounds.class, Drawn.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PanControlsTest {

    /**
     * The bars a pan scale draws left and right of its centre: in the accent colour, with at least
     * the given alpha (an indicator's bars between centre and pan are opaque, the others faint).
     */
    static int[] bars(View scale, int alpha) {
        // A mark counts when it is not text, has some height (y0 != y1, so flat lines are
        // skipped), has the accent colour, is at least as opaque as alpha, and lies more than 3 px
        // from the centre line. Example: on a 200 px wide view the centre is 100, so a bar drawn
        // from x 60 to 70 has its middle at 65 and counts on the left.
        int[] sides = new int[2];
        int centre = scale.getWidth() / 2;
        for (Drawn.Mark m : Hand.drawing(scale)) {
            float x = (m.x0 + m.x1) / 2;
            // Masking with 0xFFFFFF compares only the RGB bits, because the alpha is checked
            // separately against the given minimum.
            if (m.text == null && m.y0 != m.y1 && (m.colour & 0xFFFFFF) == (AppComponents.accentColor & 0xFFFFFF)
                    && m.alpha >= alpha && Math.abs(x - centre) > 3) {
                sides[x < centre ? 0 : 1]++;
            }
        }
        return sides;
    }

    /** The indicator's opaque bars left and right of its centre. */
    static int[] lit(PanViewScale indicator) {
        // A minimum alpha of 200 out of 255 separates the opaque bars between the centre and the
        // pan from the faint bars.
        return bars(indicator, 200);
    }

    /** Taps the indicator and returns the popup's slider cap. */
    static PanCapMoveable open(AppHost host, PanViewScale indicator) throws Exception {
        indicator.performClick();
        // A new slider takes no drag in its first 500 ms (PanCapMoveable.lastTapTime).
        host.run(700);
        // The popup is taken to be the latest dialog Robolectric has seen, so no other dialog may
        // open between the tap and this line.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup.findViewById(R.id.panslider_control_capcontrol);
    }

    static void close(AppHost host) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pause after OK lets the dismissal take effect before the caller goes on or opens the
        // next popup.
        host.run(300);
    }

    @Test
    public void eachIndicatorOpensItsChannelsPanAndShowsIt() throws Exception {
        AppHost host = new AppHost(true);
        startApp(host, null);
        Map<String, Object> cache = AppComponents.getInstance().getCache();
        // The address is built from the demo's primary bus. For bus 1 it gives /mix/01/pan; the
        // fixed leading zero fits buses 1 to 9 only.
        String mix = "/mix/0" + AlbeRixState.getInstance().getPrimaryBus() + "/pan";
        PanViewScale first = strip(InputElement.InputPanImage1);
        PanViewScale second = strip(InputElement.InputPanImage2);
        // The app's cache holds pans as integers with 50 at the centre, which the thresholds below
        // (45, 55, 50) rely on.
        assertEquals(50, (int) (Integer) cache.get("/ch/01" + mix));

        PanCapMoveable slider = open(host, first);
        // A minimum alpha of 1 counts both faint and opaque bars, so this checks that the popup's
        // scale draws its full ten-bar marking on each side.
        int[] bars = bars(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.panslider_control_faderscale), 1);
        assertTrue("the popup's scale draws ten bars each side: " + bars[0] + "/" + bars[1], bars[0] >= 10 && bars[1] >= 10);
        // A 100 px drag to the left must take the cached pan below 45, more than five steps from
        // the centre.
        drag(slider, -100, 0);
        host.run(200);
        int left = (Integer) cache.get("/ch/01" + mix);
        assertTrue("panned left: " + left, left < 45);
        int[] sides = lit(first);
        assertTrue("the indicator lights its left side: " + sides[0] + "/" + sides[1], sides[0] > 0 && sides[1] == 0);
        close(host);

        slider = open(host, second);
        drag(slider, 100, 0);
        host.run(200);
        assertTrue("the second popup pans the second channel", (Integer) cache.get("/ch/02" + mix) > 55);
        // The first channel keeps its left pan exactly, so the second popup writes only its own
        // channel's address.
        assertEquals(left, (int) (Integer) cache.get("/ch/01" + mix));
        sides = lit(second);
        assertTrue(sides[1] > 0 && sides[0] == 0);

        // The 600 ms pause keeps the double tap apart from the touches of the drag before it.
        host.run(600);
        PanCapMoveable centred = slider;
        doubleTap(centred);
        // equals on Integer.valueOf(50) stays false while the entry is missing, so the wait keeps
        // polling for up to 1 s instead of failing on unboxing.
        host.waitFor("the centred pan", 1000, () -> Integer.valueOf(50).equals(cache.get("/ch/02" + mix)));
        View track = (View) centred.getParent();
        // A centred cap sits half the free width of its track from the right edge. Example: a 300
        // px track with a 40 px cap gives a margin of 130, with 1 px allowed for rounding.
        assertEquals((track.getWidth() - centred.getWidth()) / 2, rightMargin(centred), 1);
        close(host);
    }

    /**
     * Pan parts met in another order or with a piece missing: the popup's slider whose change list
     * is built before its views (and a fader's likewise), a preload-only run of the pan dialog, a
     * pan indicator with no channel, and one whose view has no background when a bus without pans
     * is selected.
     */
    @Test
    public void panPartsTakeAnOrderOrPieceTheyMiss() throws Exception {
        AppHost host = new AppHost(true);
        Activity main = startApp(host, null);
        PanViewScale first = strip(InputElement.InputPanImage1);
        // Opening and closing a popup first sets the dialog's pan view to the first indicator,
        // which the preloads below must leave in place.
        open(host, first);
        close(host);
        String mix = "/mix/0" + AlbeRixState.getInstance().getPrimaryBus();
        // Built without views: getChangeList must still name the channel's address, and channel
        // index 0 maps to /ch/01.
        ChannelPanView slider = new ChannelPanView(0, true, true);
        slider.getChangeList(false, false);
        assertEquals("/ch/01" + mix + "/pan", slider.getNames().get(0));
        FaderChannelView fader = new FaderChannelView(0, false, true);
        fader.getChangeList(false, false);
        assertEquals("/ch/01" + mix + "/level", fader.getNames().get(0));

        PanSliderDialog preload = new PanSliderDialog();
        // Running the preload twice checks that a repeated preload still leaves the pan view
        // untouched.
        preload.onRun(main, 0, PanSliderDialog.PanLoadMode.PRELOAD_ONLY);
        preload.onRun(main, 0, PanSliderDialog.PanLoadMode.PRELOAD_ONLY);
        assertSame("a preload keeps the pan view", first, PanSliderDialog.getPanView());

        // Channel index -1 has no channel, so the first name is null rather than an exception.
        PanControl none = new PanControl(-1, false, null);
        none.getChangeList(false, false);
        assertNull("no channel, no pan address", none.getNames().get(0));

        PanControl bare = new PanControl(0, false, null);
        PanViewScale plain = new PanViewScale(main, null);
        bare.bindViews(plain);
        // Bus 1 is selected only after binding, so refresh meets a bus that has no pans and must
        // leave the plain view without a background.
        AlbeRixState.getInstance().selectBus(1);
        assertFalse("bus 1 is not linked in the demo", AlbeRixState.getInstance().isSelectionLinked());
        bare.refresh();
        assertNull(plain.getBackground());
    }
}
