/*
 * Routes integer-id events to listeners kept in a sparse array of per-id lists. Separately it
 * holds the event modules handed to it, sorted into state collectors and settings readers by the
 * interfaces they implement. findModule looks modules up by exact class, and getPrimaryModule
 * merges the state collectors into one. Both module sets keep insertion order, so the order given
 * to the constructor is the lookup order.
 */
package events;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import state.CompositeStateCollector;
import state.SettingsReader;
import state.StateCollector;

public class EventBusImpl implements EventBus {

    private final Set<StateCollector> observers;
    private final Set<SettingsReader> interceptors;
    private final SparseArray<List<EventListener>> listenersById;
    private StateCollector cachedObserver = null;

    public EventBusImpl(EventModule[] modules) {
        observers = new LinkedHashSet<>();
        interceptors = new LinkedHashSet<>();
        listenersById = new SparseArray<>();
        if(modules != null) {
            addModules(modules);
        }
    }

    /**
     * Removes every copy of the listener and drops the id once its list is empty.
     */
    private void removeListener(EventListener listener, int id) {
        List<EventListener> l = listenersById.get(id);
        if (l != null) {
            while (l.contains(listener)) {
                l.remove(listener);
            }
            if (l.isEmpty()) {
                listenersById.remove(id);
            }
        }
    }

    private <T extends EventModule> T resolveSingle(Set<T> set) {

        if (set.size() == 0) {
            return null;
        }

        if (set.size() == 1) {
            return set.iterator().next();
        }

        // With several modules the first one decides: a state collector yields a
        // CompositeStateCollector over all observers, and anything else gives null.
        T content = set.iterator().next();

        if (content instanceof StateCollector) {

            StateCollector observer = new CompositeStateCollector(observers);

            return (T) observer;

        }

        return null;
    }

    @Override
    public void unregister(EventListener listener, int... eventIds) {
        if (listener == null) {
            return;
        }
        if (eventIds != null && eventIds.length > 0) {
            for (int eventId : eventIds) {
                removeListener(listener, eventId);
            }
            return;
        }
        // walk backwards over the registered event ids, as removing may drop entries
        for (int index = listenersById.size() - 1; index >= 0; index--) {
            removeListener(listener, listenersById.keyAt(index));
        }
    }

    /**
     * Dispatches a new event
     * @param what event id
     * @param args additional arguments
     */
    @Override
    public void dispatch(int what, Object... args) {
        // Listeners run in registration order on the calling thread. The live list is iterated, so
        // it must not change for this id during the loop. An id with no listeners does nothing.
        List<EventListener> list = listenersById.get(what);
        if (list != null) {
            for (EventListener l : list) {
                l.onEvent(what, args);
            }
        }
    }

    @Override
    public void register(EventListener listener, int... eventIds) {
        if (listener == null || eventIds == null || eventIds.length == 0) {
            return;
        }

        for (int eventId : eventIds) {

            List<EventListener> existingList = listenersById.get(eventId);

            if (existingList != null) {

                // A listener may appear only once per id. A repeat throws, yet ids earlier in the
                // same call stay registered.
                if (existingList.contains(listener)) {
                    throw new IllegalArgumentException();
                }

                existingList.add(listener);
                listenersById.put(eventId, existingList);

            } else {

                List<EventListener> newList = new ArrayList<>();
                newList.add(listener);
                listenersById.put(eventId, newList);
            }
        }
    }

    public <T extends EventModule> T findModule(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }

        // Both conditions hold for any non-null clazz, as each tests a Class object against Class.
        // Observers are therefore searched before interceptors, and only a module whose runtime
        // class equals clazz is returned.
        if (clazz.getClass().isInstance(StateCollector.class)) {

            for (StateCollector observer : observers) {
                if (clazz.equals(observer.getClass())) {
                    return (T) observer;
                }
            }
        }

        if (clazz.getClass().isInstance(SettingsReader.class)) {

            for (SettingsReader interceptor : interceptors) {
                if (clazz.equals(interceptor.getClass())) {
                    return (T) interceptor;
                }
            }
        }
        return null;
    }

    public <T extends EventModule> T getPrimaryModule(Class<T> clazz) {

        if (clazz.getClass().isInstance(StateCollector.class)) {

            StateCollector cached = this.cachedObserver;

            if (cached != null) {
                return (T) cached;

            } else {
                // A null result is not cached, so the next call resolves again. Once a non-null
                // result is cached, modules added later are not reflected.
                cachedObserver = (StateCollector) resolveSingle(observers);
                return (T) cachedObserver;
            }
        }

        return null;
    }

    public void addModules(EventModule[] modules) {

        // A module implementing both interfaces joins both sets, while one implementing neither is
        // dropped and findModule cannot return it. Adding the same instance twice has no effect.
        for (EventModule module : modules) {

            if (module instanceof StateCollector) {
                observers.add((StateCollector) module);
            }
            if (module instanceof SettingsReader) {
                interceptors.add((SettingsReader) module);
            }
        }
    }
}
