/*
 * Runs the app in demo mode, with no mixer address, turns the portrait pager to the bus master
 * page and works its fader cap with Hand's drag and double tap. The fader is read from the
 * AppComponents cache under the primary bus's path as an integer step, so the checks compare
 * steps, not dB. master() and showMasterPage() are shared with the live master-fader test.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static views.Hand.doubleTap;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.Hand.topMargin;
import static views.Hand.view;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.velrario.android.control.app.xairq.R;

import java.util.Map;

import app.alberix.AlbeRixState;
import app.jalrator.AlbeRixMasterFragment;
import app.jalrator.AlbeRixMasterFragment.AlbeRixMasterId;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bus master fader on the second portrait page in demo mode: its cap sets the selected bus's
 * fader, a double tap sets 0 dB; the demo's bus link joins the faders, so there is one cap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusMasterFaderTest {

    /**
     * Finds a view of AlbeRixMasterFragment by its id key; the result can be null before the page
     * is built, hence the null check in showMasterPage.
     */
    static <T extends View> T master(AlbeRixMasterId key) {
        return view(AlbeRixMasterFragment.class, -1, key);
    }

    static void showMasterPage(AppHost host, Activity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager_portrait)).setCurrentItem(1);
        // Waits until the cap exists and is shown, then lets the host run 500 ms more before
        // returning.
        host.waitFor("the bus master page", 3000, () -> master(AlbeRixMasterId.FaderCap) != null && master(AlbeRixMasterId.FaderCap).isShown());
        host.run(500);
    }

    @Test
    public void dragAndDoubleTapSetTheSelectedBussFader() throws Exception {
        AppHost host = new AppHost(false);
        showMasterPage(host, startApp(host, null));
        Map<String, Object> cache = AppComponents.getInstance().getCache();
        // The cache key is built from the primary bus, the bus whose fader the cap is expected to
        // set.
        String fader = "/bus/" + AlbeRixState.getInstance().getPrimaryBus() + "/mix/fader";
        View cap = master(AlbeRixMasterId.FaderCap);
        assertFalse("the demo link joins the faders: one cap", master(AlbeRixMasterId.FaderCapRight).isShown());
        // Read before the drag, so the rise can be measured in steps.
        int before = (Integer) cache.get(fader);
        int top = topMargin(cap);

        drag(cap, 0, -100);
        host.run(200);
        // The cap follows the finger exactly: 100 px up means 100 px less top margin.
        assertEquals(top - 100, topMargin(cap));
        // The fader must have gained more than 50 of its 1024 steps.
        assertTrue("the fader went up: " + cache.get(fader), (Integer) cache.get(fader) > before + 50);

        doubleTap(cap);
        host.run(200);
        // 0 dB sits three quarters up: Math.round(0.75 * 1023) = 767, the same step DbMappingTest
        // expects.
        assertEquals("0 dB of the 1024-step fader", 767, (int) (Integer) cache.get(fader));
    }
}
