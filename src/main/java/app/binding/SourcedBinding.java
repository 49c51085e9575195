/*
 * Ties the pending-listener list of BasePropertyHolder to one FragmentHost, using the
 * AppComponents singleton as its store and resetting the list at construction so that it can be
 * used right away.
 */
package app.binding;

import appcore.AppComponents;
import app.mixer.Parameter;
import app.pager.FragmentHost;
import choice.WidgetController;

import java.util.List;

public class SourcedBinding extends BasePropertyHolder {
    /**************************************************************
     * Class to organize master keys (view refs) and their listeners
     * from one single source
     **************************************************************/

    protected FragmentHost source;


    public SourcedBinding(FragmentHost parent) {
        super(AppComponents.getInstance());
        this.source = parent;
        resetListeners();
    }


    @Override
    public void applySettings(boolean isDiff) {
        super.applySettings(isDiff);
    }


    @Override
    public void setValue(Object value, Parameter depModule, String modKey) {
        super.setValue(value, depModule, modKey);
    }


    /**
     * The list is reset before refreshWidgets, so controllers queued during the refresh stay
     * pending for the next flush rather than joining the returned list.
     */
    public List<WidgetController> flushListeners() {
        List<WidgetController> popped = copyListeners();

        resetListeners();
        this.source.refreshWidgets(popped);

        return popped;
    }


    public void setSource(FragmentHost parent) {
        this.source = parent;
    }


    /**
     * Same as flushListeners but without notifying the host.
     */
    public List<WidgetController> takeListeners() {
        List<WidgetController> popped = copyListeners();

        resetListeners();

        return popped;
    }
}
