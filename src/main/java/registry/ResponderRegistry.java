/*
 * Fills the inherited presenter registry with fragment and panel pairs, one register call per
 * pair, and does nothing if controllers already exist. The mixer channel panels are indexed 0 to
 * 2: indexes 0 and 1 use the 8-strip fragment and index 2 uses the 5-strip fragment.
 */
package registry;

import app.jalrator.JalraTorStrip5Fragment;
import app.jalrator.JalraTorStrip8Fragment;
import app.jalrator.McaFaderFragment;
import app.jalrator.AlbeRixMasterFragment;
import app.jalrator.AlbeRixSelectionFragment;
import app.jalrator.PanSliderFragment;
import app.jalrator.StatusBarFragment;

import panels.BusFaderPanel;
import panels.McaControlPanel;
import panels.AlbeRixSelectionPanel;
import panels.MixerChannelPanel;
import panels.PanSliderPanel;
import panels.StatusBarPanel;

import ui.PresenterRegistry;

public class ResponderRegistry extends PresenterRegistry {

    @Override
    public void setup() {
        // Returning early when controllers are already registered keeps repeated setup calls from
        // registering the pairs again.
        if (hasControllers())
            return;

        // Pairs each fragment with the panel that backs it
        register(new McaFaderFragment(), new McaControlPanel());
        register(new AlbeRixMasterFragment(), new BusFaderPanel());
        register(new StatusBarFragment(), new StatusBarPanel());
        register(new AlbeRixSelectionFragment(), new AlbeRixSelectionPanel());
        register(new PanSliderFragment(), new PanSliderPanel());
        // Runs for i = 0 and 1, giving two 8-strip channels; index 2 follows below.
        for(int i = 0; i < 2; i++)
            register(new JalraTorStrip8Fragment(i), new MixerChannelPanel(i));
        register(new JalraTorStrip5Fragment(2), new MixerChannelPanel(2));
    }
}
