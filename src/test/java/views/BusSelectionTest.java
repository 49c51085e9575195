/*
 * Starts the app in demo mode and drives AlbeRixState and a fresh BusLinkListener directly,
 * without views. collectState feeds values in as if they had come from the mixer, and
 * collectStateByFlag applies them. selectBus(-2) is the request for the first enabled bus, and its
 * return value tells whether it acted.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static views.Hand.startApp;

import app.alberix.AlbeRixState;
import app.alberix.BusLinkListener;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bus selection in demo mode: a request for the first enabled bus acts once per change of the
 * mixer's values, and once it has, a repeated bus link value is taken again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BusSelectionTest {

    @Test
    public void theFirstEnabledBusIsPickedOncePerChange() throws Exception {
        startApp(new AppHost(false), null);
        AlbeRixState bus = AlbeRixState.getInstance();
        BusLinkListener links = new BusLinkListener();
        links.collectState(null, "/bus/2/mix/on", 1, true);
        bus.selectBus(-2);
        assertEquals(1, bus.getSelectedBus());

        bus.selectBus(5);
        // No value has changed since the last request, so it returns false and keeps the bus 5
        // chosen just before.
        assertFalse("nothing changed since", bus.selectBus(-2));
        assertEquals(5, bus.getSelectedBus());
        assertFalse("buses 5 and 6 start unlinked", bus.isSelectionLinked());

        String link = "/config/buslink/5-6";
        // The format comes from the backend's match for the link path, so the value is read as
        // that parameter; collectStateByFlag(false) then applies what was collected.
        links.collectState(AppComponents.getInstance().getBackend().match(link, false).getFormat(), link, 1, false);
        links.collectStateByFlag(false);
        assertTrue("buses 5 and 6 linked", bus.isSelectionLinked());
    }
}
