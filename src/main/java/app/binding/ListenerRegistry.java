/*
 * Keeps, per key, the controllers subscribed to it, guarding the map and each list with
 * synchronized wrappers and every method with the instance lock. subscribe, unsubscribe and
 * updateSubscriptions add a controller only if an equal one is not already present. They drop a
 * key once its last controller is removed, so these methods never leave a key mapped to an empty
 * list. Readers get copies from getListeners and copyKeys, while getKeys exposes the live key set.
 */
package app.binding;

import android.util.Pair;

import choice.WidgetController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListenerRegistry {
    private final Map<String, List<WidgetController>> listeners = Collections.synchronizedMap(new HashMap<String, List<WidgetController>>());


    /**
     * Each pair's boolean picks the action: true subscribes wr to the key, false removes it. For
     * [(a,true),(b,false)], wr is added under a and taken from b, and b is deleted if wr was its
     * only controller. A null list is ignored.
     */
    public synchronized void updateSubscriptions(WidgetController wr, List<Pair<String, Boolean>> keys) {
        if (null != keys) {
            for (Pair<String, Boolean> modKey : keys) {
                List<WidgetController> modListeners = this.listeners.get(modKey.first);
                if (modKey.second) {
                    if (null == modListeners) {
                        modListeners = Collections.synchronizedList(new ArrayList<WidgetController>());
                    }
                    if (!modListeners.contains(wr)) {
                        modListeners.add(wr);
                        this.listeners.put(modKey.first, modListeners);
                    }
                } else if (null != modListeners && modListeners.size() > 0) {
                    if (modListeners.remove(wr)) {
                        if (modListeners.size() == 0) {
                            this.listeners.remove(modKey.first);
                        } else {
                            this.listeners.put(modKey.first, modListeners);
                        }
                    }
                }
            }
        }
    }


    /**
     * Unlike updateSubscriptions, a null key list throws NullPointerException; keys that wr was
     * not subscribed to are skipped.
     */
    public synchronized void unsubscribe(WidgetController wr, List<String> keys) {
        for (String modKey : keys) {
            List<WidgetController> modListeners = this.listeners.get(modKey);
            if (null != modListeners && modListeners.size() > 0) {
                if (modListeners.remove(wr)) {
                    if (modListeners.size() == 0) {
                        this.listeners.remove(modKey);
                    } else {
                        this.listeners.put(modKey, modListeners);
                    }
                }
            }
        }
    }


    /**
     * Returns the map's live key view, which changes as subscriptions change; code iterating it
     * must synchronize on the map itself, or use copyKeys instead.
     */
    public synchronized Set<String> getKeys() {
        return this.listeners.keySet();
    }


    /**
     * Snapshot of the keys, unaffected by later subscribe or unsubscribe calls.
     */
    public synchronized Set<String> copyKeys() {
        Set<String> keys = Collections.synchronizedSet(new HashSet<String>());

        for (String k : this.listeners.keySet()) {
            keys.add(k);
        }
        return keys;
    }


    /**
     * Returns a fresh list on each call, or null when nobody listens to the key, so callers can
     * keep or modify it without affecting the registry.
     */
    public synchronized List<WidgetController> getListeners(String modKey) {
        if (null != this.listeners.get(modKey)) {
            List<WidgetController> modListeners = Collections.synchronizedList(new ArrayList<WidgetController>());
            for (WidgetController wr : this.listeners.get(modKey)) {
                modListeners.add(wr);
            }
            return modListeners;
        }
        return null;
    }


    /**
     * A null key list throws NullPointerException; a key with no list yet gets a new synchronized
     * list.
     */
    public synchronized void subscribe(WidgetController wr, List<String> keys) {
        for (String modKey : keys) {
            List<WidgetController> modListeners = this.listeners.get(modKey);
            if (null == modListeners) {
                modListeners = Collections.synchronizedList(new ArrayList<WidgetController>());
            }
            if (!modListeners.contains(wr)) {
                modListeners.add(wr);
                this.listeners.put(modKey, modListeners);
            }
        }
    }

}
