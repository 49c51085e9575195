/*
 * Clears all four assignment groups (indices 0 to 3) of the McaManager module found on the event
 * bus, then, in demo mode only, names groups 0 and 3 and gives groups 0, 2 and 3 their input
 * paths. It dispatches 2 on the shared bus in both modes, after the groups are final.
 */
package app.osc;

import app.assignments.McaManager;
import appcore.AppComponents;
import events.EventBus;

public class ChannelSetup {

    private static final EventBus eventBus = AppComponents.getInstance().getEventBus();

    public static void setupChannels(boolean isDemo) {
        McaManager assignments = AppComponents.getInstance().
                getEventBus().findModule(McaManager.class);

        // Resetting every group first leaves a non-demo call with four empty groups, and keeps
        // demo inputs from adding to earlier ones.
        for (int i = 0; i < 4; i++) {
            assignments.setGroupName(i, "", true);
            assignments.resetGroup(i);
        }

        if (isDemo) {
            assignments.setGroupName(0, "ME", false);
            assignments.setGroupName(3, "OTHER", false);

            assignments.addInput(0, "/ch/13");
            assignments.addInput(0, "/ch/14");
            assignments.addInput(0, "/ch/16");
            assignments.addInput(0, "/rtn/1");
            assignments.addInput(0, "/rtn/3");
            assignments.addInput(2, "/ch/15");
            assignments.addInput(3, "/ch/01");
            assignments.addInput(3, "/ch/02");
            assignments.addInput(3, "/ch/03");
            assignments.addInput(3, "/ch/04");
            assignments.addInput(3, "/ch/05");
            assignments.addInput(3, "/ch/06");
            assignments.addInput(3, "/ch/09");
            assignments.addInput(3, "/ch/10");
            assignments.addInput(3, "/ch/11");
            assignments.addInput(3, "/ch/12");
        }
        eventBus.dispatch(2);
    }

}
