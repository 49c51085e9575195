/*
 * Preference item with two views that are shown together or hidden together, following
 * AlbeRixState.isSelectionLinked. It fetches McaManager from the event bus on construction.
 */
package preferenceitems;

import app.assignments.McaManager;
import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import appcore.AppComponents;
import choice.ViewGroupVisibility;
import events.EventBusImpl;

public class OptionItem extends ViewGroupVisibility {
    final McaManager settings;

    public OptionItem(String title, Parameter target) {
        super(title, target, true, true);
        EventBusImpl eventBus = AppComponents.getInstance().getEventBus();
        settings = eventBus.findModule(McaManager.class);
    }

    @Override
    protected boolean[] getVisibilityStates() {

        boolean[] v;

        v = new boolean[2];

        // Both entries always match: linked shows both, unlinked hides both.
        if (AlbeRixState.getInstance().isSelectionLinked()) {
            v[0] = true;
            v[1] = true;
        } else {
            v[0] = false;
            v[1] = false;
        }

        return v;
    }
}
