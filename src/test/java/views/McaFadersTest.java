/*
 * Checks the MCA page's faders in demo mode against McaManager's dB levels and the app cache's
 * step values for the primary bus's sends. mca(), key(), groups() and level() are shared with the
 * other MCA tests: they find a page view by key, offset a key within its enum, fetch the MCA
 * manager module and fetch the send-level parameter that converts between dB and steps. The main
 * test drags the group fader up, far up and far down, then drags a single-input fader.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.Hand.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.alberix.AlbeRixState;
import app.assignments.McaManager;
import app.jalrator.McaFaderFragment;
import app.jalrator.McaFaderFragment.McaControlId;
import app.mixer.Parameter;
import app.pan.SlotLabelControl;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The MCA page's faders in demo mode: a group fader moves every input of its group by the same dB
 * on the send to the selected bus and shows the group's span and out-of-range LEDs; a single-input
 * fader drives its one input. The labels show the MCA name of a group and the input of a single one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class McaFadersTest {

    static <T extends View> T mca(McaControlId key) {
        // Id -1 makes Hand.view find the McaFaderFragment controller by class alone.
        return view(McaFaderFragment.class, -1, key);
    }

    static McaControlId key(McaControlId first, int index) {
        // Example: key(McaAssButton1, 3) is the constant three places after McaAssButton1, and an
        // index past the enum's end throws.
        return McaControlId.values()[first.ordinal() + index];
    }

    static McaManager groups() {
        return AppComponents.getInstance().getEventBus().findModule(McaManager.class);
    }

    static Parameter level() {
        return AppComponents.getInstance().getBackend().getFormat("/ch/[01..16]/mix/[01..06]/level");
    }

    @Test
    public void groupFaderMovesEveryInputByTheSameDbAndSingleFaderItsInput() throws Exception {
        AppHost host = new AppHost(false);
        startApp(host, null);
        Map<String, Object> cache = AppComponents.getInstance().getCache();
        // The demo's MCA 1 holds /ch/13, /ch/14, /ch/16 and the FX returns 1 and 3; MCA 3 only /ch/15.
        assertEquals("MCA 1", ((TextView) mca(McaControlId.McaChannelLabel1)).getText().toString());
        assertEquals("15", ((TextView) mca(McaControlId.McaChannelLabel3)).getText().toString());
        Map<String, Float> before = new HashMap<>(groups().getInputLevels(0));
        // The single 0 before the bus number matches the two-digit mix address only for buses 1 to
        // 9.
        String tail = "/mix/0" + AlbeRixState.getInstance().getPrimaryBus() + "/level";
        View cap = mca(McaControlId.McaGroupFaderCap1);
        ImageView span = mca(McaControlId.McaGroupFaderStrip1);
        ImageView top = mca(McaControlId.McaClippingLedTop1);
        ViewGroup.MarginLayoutParams spanAt = (ViewGroup.MarginLayoutParams) span.getLayoutParams();
        // The span's bottom margin before the drag; a larger one after the drag means the strip
        // moved up.
        int spanBottom = spanAt.bottomMargin;

        drag(cap, 0, -100);
        host.run(300);
        Map<String, Float> after = groups().getInputLevels(0);
        // The group's dB move is read from /ch/13, and every input must have moved by exactly that
        // amount, within 0.001 dB.
        float delta = after.get("/ch/13") - before.get("/ch/13");
        assertTrue("the group went up: " + delta, delta > 2);
        for (String input : before.keySet()) {
            assertEquals(input, before.get(input) + delta, after.get(input), 0.001f);
            // The cache holds each send as steps, which must equal the step value the parameter
            // gives for the input's new dB.
            assertEquals(input, level().fromDecibels(after.get(input)), (int) (Integer) cache.get(input + tail));
        }
        assertTrue("the span moved up with the group", spanAt.bottomMargin > spanBottom + 50);
        // Level 1 is the unlit LED and 0 the lit one.
        assertEquals("no input above +10 dB", 1, top.getDrawable().getLevel());

        ImageView bottom = mca(McaControlId.McaClippingLedBottom1);
        assertEquals("no input below -inf", 1, bottom.getDrawable().getLevel());
        // 1200 px up drives at least one input past the top of the range, and /ch/16 is then
        // clamped at 160 steps in the cache.
        drag(cap, 0, -1200);
        host.run(300);
        assertEquals("an input above +10 dB lights the top LED", 0, top.getDrawable().getLevel());
        assertEquals(160, (int) (Integer) cache.get("/ch/16" + tail));
        // 2400 px down takes the group below the bottom, which lights the bottom LED and unlights
        // the top one.
        drag(cap, 0, 2400);
        host.run(300);
        assertEquals("an input below -inf lights the bottom LED", 0, bottom.getDrawable().getLevel());
        assertEquals(1, top.getDrawable().getLevel());
        after = groups().getInputLevels(0);
        // McaManager's dB levels keep the offset between /ch/16 and /rtn/1 even where the sends'
        // steps are clamped at an end.
        assertEquals("inputs keep their distances past the ends of the range",
                before.get("/ch/16") - before.get("/rtn/1"), after.get("/ch/16") - after.get("/rtn/1"), 0.001f);

        String single = "/ch/15/mix/0" + AlbeRixState.getInstance().getPrimaryBus() + "/level";
        int singleBefore = (Integer) cache.get(single);
        drag(mca(McaControlId.SingleChannelFaderCap3), 0, -100);
        host.run(300);
        // The single input's send must rise by more than 10 steps.
        assertTrue("the single input went up", (Integer) cache.get(single) > singleBefore + 10);
    }

    @Test
    public void aLabelWithNoChannelIsHiddenForASingleInput() throws Exception {
        Activity main = startApp(new AppHost(false), null);
        SlotLabelControl label = new SlotLabelControl(-1, false);
        TextView text = new TextView(main);
        label.bindViews(text);
        // The label ends INVISIBLE, which keeps its space in the layout, rather than GONE.
        label.refresh(McaManager.GroupState.SINGLE_INPUT);
        assertEquals(View.INVISIBLE, text.getVisibility());
    }
}
