/*
 * Preference item whose two views swap depending on whether an MCA is current, using the
 * McaManager module looked up on the app's event bus.
 */
package preferenceitems;

import app.assignments.McaManager;
import app.mixer.Parameter;
import appcore.AppComponents;
import choice.ViewGroupVisibility;
import events.EventBusImpl;

public class McaSettingItem extends ViewGroupVisibility {

    final McaManager settings;

    public McaSettingItem(String title, Parameter target) {
        super(title, target, true, true);
        EventBusImpl eventBus = AppComponents.getInstance().getEventBus();
        settings = eventBus.findModule(McaManager.class);
    }

    @Override
    protected boolean[] getVisibilityStates() {

        boolean[] v;

        v = new boolean[2];

        // Exactly one state is true: the first when no MCA is current, and the second otherwise.
        if (settings.getCurrentMca() == McaManager.McaId.NO_MCA) {
            v[0] = true;
            v[1] = false;
        } else {
            v[0] = false;
            v[1] = true;
        }

        return v;
    }
}
