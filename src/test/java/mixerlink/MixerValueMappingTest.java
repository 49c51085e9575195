/*
 * Checks, without any screen or network, how incoming data is routed and how parameter values
 * convert. A BatchListener holds one ordered parameter map per subscription version. From each
 * message's address it picks the map whose arguments it decodes into the shared cache. A
 * SubscriptionEntry made at a version renames its subscription to match. Each Parameter comes from
 * the backend's match on an address and converts between integer steps and the mixer's 0..1
 * floats.
 */
package mixerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.binding.RangePatternMatcher;
import app.mixer.Parameter;
import appcore.AppComponents;
import choice.WidgetController;
import listener.BatchListener;
import osc.OscMessage;
import osc.subscription.BatchSubscription;
import osc.subscription.Subscription;
import subscription.SubscriptionEntry;

/**
 * The rules the shown and sent values rest on: a subscription's data lands on the parameters of the
 * version it was sent for, and a step value survives the trip through the mixer's 0..1 form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MixerValueMappingTest {

    /**
     * LinkedHashMap keeps the call order, which is the order the listener pairs with a message's
     * arguments.
     */
    private static LinkedHashMap<String, Parameter> params(String... addresses) {
        RangePatternMatcher backend = AppComponents.getInstance().getBackend();
        LinkedHashMap<String, Parameter> map = new LinkedHashMap<>();
        for (String a : addresses) {
            map.put(a, backend.match(a, false).getFormat());
        }
        return map;
    }

    @Test
    public void dataLandsOnTheParametersOfItsSubscriptionVersion() {
        final List<String> alive = new ArrayList<>();
        BatchListener listener = new BatchListener(new subscription.SubscriptionListener() {
            @Override
            public void onSubscriptionChanged(String subscriptionName) {
                alive.add(subscriptionName);
            }

            @Override
            public void onDataReceived(List<WidgetController> pages) {
            }
        }, Subscription.SubscriptionType.BATCH_SUBSCRIPTION);
        // Registered under the plain name; the alive list later receives this unversioned name for
        // both messages.
        listener.register("bsub_InpFd_INl48", "bsub_InpFd_INl48");
        listener.putVersionParams(params("/ch/01/config/name", "/ch/01/mix/01/level"), 0);
        // Re-subscribed with other arguments: the mixer now answers under the versioned name.
        listener.putVersionParams(params("/ch/02/mix/on", "/ch/02/mix/01/level"), 1);
        // Version 1 carries other addresses, so a message decoded with the wrong map would write
        // different cache keys.
        listener.setVersionedPath("bsub_InpFd_INl48_u1");
        assertEquals("/bsub_InpFd_INl48_u1", listener.getPath());

        Map<String, Object> cache = AppComponents.getInstance().getCache();
        // Argument 0 goes to /ch/02/mix/on and 0.25f to the level, which the level parameter turns
        // into step 40.
        listener.handle(new Date(), new OscMessage("/bsub_InpFd_INl48_u1", Arrays.<Object>asList(0, 0.25f)));
        assertEquals(0, cache.get("/ch/02/mix/on"));
        assertEquals(40, cache.get("/ch/02/mix/01/level"));
        // A late answer to the earlier version keeps its own layout.
        listener.handle(new Date(), new OscMessage("/bsub_InpFd_INl48", Arrays.<Object>asList("Lead Vocal Left", 1.0f)));
        // The unsuffixed address picks the version 0 map even though the listener's path is now
        // the _u1 one. The name is cut to 12 characters, and 1.0 on the same level parameter gives
        // step 160.
        assertEquals("Lead Vocal L", cache.get("/ch/01/config/name"));
        assertEquals(160, cache.get("/ch/01/mix/01/level"));
        // Both keep the one (unversioned) subscription alive.
        assertEquals(Arrays.asList("bsub_InpFd_INl48", "bsub_InpFd_INl48"), alive);
    }

    @Test
    public void anEntryMadeAtALaterVersionIsSentAndAnsweredUnderIt() {
        Subscription sub = new BatchSubscription("Names", true, Arrays.<Object>asList("/config/name", 1, 2), null, 20, null, "Test");
        // Version 3 gives the suffix _u3 on the entry's name, the message's first argument and the
        // listener's path, and the listener receives a map for version 3.
        SubscriptionEntry entry = new SubscriptionEntry(sub, 3);
        assertEquals("bsub_Test_Names_u3", entry.getSubscriptionName());
        assertEquals("bsub_Test_Names_u3", ((OscMessage) sub.getMessage()).getArguments()[0]);
        assertEquals("/bsub_Test_Names_u3", sub.getListener().getPath());
        assertNotNull(sub.getListener().getVersionParams(3));
    }

    @Test
    public void stepValuesSurviveTheMixersNormalizedForm() {
        for (String address : new String[] {"/ch/01/mix/01/level", "/bus/1/mix/fader", "/ch/01/mix/01/pan"}) {
            Parameter p = AppComponents.getInstance().getBackend().match(address, false).getFormat();
            // Every whole step from min to max, inclusive, must come back unchanged, so any lossy
            // rounding fails at some step.
            for (int step = p.getMin(); step <= p.getMax(); step++) {
                assertEquals(address, step, p.fromNormalized(p.toNormalized(step)));
            }
        }
        // A range that starts above zero: 0..1 spans the minimum to the maximum.
        Parameter ranged = new Parameter(10, 20, 11, Parameter.Unit.NONE, 15, new int[] {15});
        assertEquals(10, ranged.fromNormalized(0.0f));
        assertEquals(15, ranged.fromNormalized(0.5f));
        assertEquals(20, ranged.fromNormalized(1.0f));
        for (int step = 10; step <= 20; step++) {
            assertEquals(step, ranged.fromNormalized(ranged.toNormalized(step)));
        }
        // The mixer's meters in 1/256 dB on the 0..10000 meter scale: silent, -30 and -10 dB.
        Parameter meter = AppComponents.getInstance().getBackend().match("/ch/01/meter/pre", false).getFormat();
        // Short.MIN_VALUE, the lowest value a 16-bit meter reading can carry, clamps to 0, the
        // bottom of the scale.
        assertEquals(0, meter.clampValue(Short.MIN_VALUE));
        // -30 * 256 = -7680 and -10 * 256 = -2560 in 1/256 dB give 2727 and 6363.
        assertEquals(2727, meter.clampValue(-30 * 256));
        assertEquals(6363, meter.clampValue(-10 * 256));
    }
}
