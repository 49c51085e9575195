/*
 * Provides one visibility state: true only when the selection is linked and the cached
 * "/config/linkcfg/fdrmute" is not Integer 1; a missing or non-Integer value counts as not 1.
 */
package app.fader;

import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import appcore.AppComponents;
import choice.ViewGroupVisibility;

public class MuteFaderView extends ViewGroupVisibility {

    public MuteFaderView(String stageId, Parameter param, boolean[] extra) {
        super(stageId, param, extra);
    }

    @Override
    protected boolean[] getVisibilityStates() {
        boolean[] states = new boolean[] { false };
        boolean linked = AlbeRixState.getInstance().isSelectionLinked();
        if (!Integer.valueOf(1).equals(AppComponents.getInstance().getCache().get("/config/linkcfg/fdrmute")) && linked) {
            states[0] = true;
        } else {
            states[0] = false;
        }
        return states;
    }
}
