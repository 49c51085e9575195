/*
 * Keeps, per holder, a pending list of widget controllers that need refreshing after values
 * change. setValue and applySettings write values into the store's shared cache and compare each
 * with the previous cached value. For each changed or null value they append the controllers that
 * the data model registers for that key. A StateCollector fetched from the event bus, when
 * present, supplies further key/value pairs that go through the same compare-and-queue step.
 * Subclasses must call resetListeners before anything touches the pending list, then drain it with
 * copyListeners.
 */
package app.binding;

import appcore.AppComponents;
import app.mixer.Parameter;
import choice.WidgetController;
import state.StateCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BasePropertyHolder {
    /***************************************************
     * Base handler to work with ids/keys of elements bound to one or more
     * fragment pages
     *
     * @see SourcedBinding
     ***************************************************/


    protected AppComponents store;
    /**
     * Pending controllers. This is null until resetListeners runs, and it can hold the same
     * controller more than once when several changed keys share it.
     */
    private List<WidgetController> listeners;


    protected BasePropertyHolder(AppComponents store) {
        this.store = store;
    }


    /**
     * A non-null value is stored, and its listeners are queued only when the cache's previous
     * value differs: putting 5 over 5 queues nothing, while 5 over 4 or over no entry does. A null
     * value is never cached but always queues its key's listeners.
     */
    private void applyValues(Map<String, Object> values) {
        if (null != values && !values.isEmpty()) {
            for (Map.Entry<String, Object> v : values.entrySet()) {
                String key = v.getKey();
                Object value = v.getValue();
                if (null != value) {
                    if (!value.equals(store.getCache().put(key, value))) {
                        loadListeners(key);
                    }
                } else {
                    loadListeners(key);
                }
            }
        }
    }


    protected final void addListener(WidgetController wr) {
        this.listeners.add(wr);
    }


    protected void applySettings(boolean isDiff) {
        // No StateCollector on the event bus means nothing is collected or queued.
        StateCollector sc = store.getEventBus().getPrimaryModule(StateCollector.class);
        if (sc != null) {
            applyValues(sc.collectStateByFlag(isDiff));
        }
    }


    /**
     * When depModule has converters, or the value is null, the cache is left alone and changed
     * stays true. The key's own listeners are queued before the StateCollector's derived values,
     * which receive the same changed flag.
     */
    protected void setValue(Object value, Parameter depModule, String modKey) {
        boolean changed = true;
        boolean hasConverters = false;
        if (null != depModule && depModule.hasConverters()) {
            hasConverters = true;
        }
        //run over values and verify that value changed prior updating views
        if (null != value && !hasConverters) {
            Object prev = store.getCache().put(modKey, value);
            if (null == prev || !value.equals(prev)) {
                changed = true;
            } else {
                changed = false;
            }
        }

        if (changed) {
            loadListeners(modKey);
        }
        StateCollector sc = store.getEventBus().getPrimaryModule(StateCollector.class);
        if (sc != null) {
            applyValues(sc.collectState(depModule, modKey, value, changed));
        }
    }


    /**
     * Shallow copy, so a later resetListeners does not empty the returned list.
     */
    protected List<WidgetController> copyListeners() {
        List<WidgetController> listeners = new ArrayList<WidgetController>();
        for (WidgetController wr : this.listeners) {
            listeners.add(wr);
        }
        return listeners;
    }


    protected void resetListeners() {
        if (null != this.listeners) {
            this.listeners.size();
        }
        this.listeners = new ArrayList<WidgetController>();
    }


    /**
     * Does nothing when the data model has no listeners for the key.
     */
    protected final void loadListeners(String modKey) {
        List<WidgetController> modListeners = store.getDataModel().getListeners(modKey);
        if (null != modListeners) {
            this.listeners.addAll(modListeners);
        }
    }

}
