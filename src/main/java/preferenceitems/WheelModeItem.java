/*
 * Preference item that chooses which one of three input-mode views to show for a channel. The
 * choice depends on the channel's input count from McaManager and the landscape lock from
 * OrientationController, both found on the app's event bus.
 */
package preferenceitems;

import java.util.TreeSet;

import app.assignments.McaManager;
import app.mixer.Parameter;
import app.screen.OrientationController;
import appcore.AppComponents;
import choice.ViewGroupVisibility;
import events.EventBusImpl;

public class WheelModeItem extends ViewGroupVisibility {
    final McaManager settings;
    final OrientationController orientation;

    private enum InputMode {
        SINGLE_INPUT, MCA_WHEEL, MCA_FADER, OFF
    }

    private final int channelIndex;

    public WheelModeItem(int channelIndex, String title, Parameter target) {
        super(title, target, true, true, true);
        EventBusImpl eventBus = AppComponents.getInstance().getEventBus();
        settings = eventBus.findModule(McaManager.class);
        orientation = eventBus.findModule(OrientationController.class);
        this.channelIndex = channelIndex;
    }

    @Override
    protected boolean[] getVisibilityStates() {

        InputMode[] orderedConstants = InputMode.values();
        // One slot per mode except the last, OFF, so the array has three entries indexed by
        // ordinal; the constants must stay in this order.
        boolean[] v = new boolean[orderedConstants.length - 1];

        for (int i = 0; i < v.length; i++) {
            v[i] = false;
        }

        TreeSet<String> inputs = settings.getInputs(channelIndex);

        // No inputs hide all three views and one input shows SINGLE_INPUT. Two or more show
        // MCA_WHEEL under landscape lock and MCA_FADER otherwise, so two inputs with the lock give
        // false, true, false.
        if (inputs.size() == 0) {
            return v;
        }

        if (inputs.size() == 1) {
            v[InputMode.SINGLE_INPUT.ordinal()] = true;
            return v;
        }

        if (orientation.isLandscapeLock()) {
            v[InputMode.MCA_WHEEL.ordinal()] = true;
        } else {
            v[InputMode.MCA_FADER.ordinal()] = true;
        }

        return v;
    }
}
