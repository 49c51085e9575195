/*
 * Holds the process-wide singleton that owns the event bus, the presenter registry, the listener
 * registry, the cross and local subscribers, the backend and a shared cache, plus a few global
 * flags. create builds it from class objects by reflection. The private constructor instantiates
 * the event modules in the given order and hands them to the bus; create then sets the backend,
 * refreshes both subscribers and sets up the presenter registry, in that order. Later create calls
 * return the existing instance and count the repeat, and getInstance falls back to AppBootstrap to
 * build it lazily.
 */
package appcore;

import android.graphics.Color;

import app.binding.ListenerRegistry;
import app.binding.RangePatternMatcher;
import app.subscription.CrossSubscriber;
import app.subscription.CrossSubscriptionManager;
import app.subscription.LocalSubscriber;
import app.subscription.LocalSubscriptionManager;
import app.ui.anchor.AnchorHost;
import events.EventBusImpl;
import events.EventModule;
import ui.PresenterRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppComponents {


        public static int accentColor = Color.parseColor("#32d4df");

    private static AppComponents instance;
    /**
     * reentered turns true on the first create call after the instance exists. reentryCount
     * counts those extra calls: it is 0 after one creation and 1 after a second call.
     */
    private static boolean reentered = false;
    private static int reentryCount = 0;

    public static boolean enableLogging = true;
    public static boolean verboseMode = false;

        private boolean destroyed = false;
        private final EventBusImpl eventBus;
        private final PresenterRegistry presenterRegistry;
        private final ListenerRegistry dataModel;
        private final CrossSubscriber crossSubscriber;
        private final LocalSubscriber localSubscriber;
        private RangePatternMatcher backend;
        /**
         * Wrapped with Collections.synchronizedMap, so each single call locks the map, but
         * iterating over it needs an explicit synchronized block on the map.
         */
        private final Map<String, Object> cache;

    private AppComponents(Class<? extends RangePatternMatcher> backend,
                          Class<? extends PresenterRegistry> presenterRegistry,
                          Class<? extends CrossSubscriber> crossSubscriber,
                          Class<? extends LocalSubscriber> localSubscriber,
                          Class<? extends EventModule> ... eventModules)
                            throws IllegalAccessException, InstantiationException {

        cache = Collections.synchronizedMap(new HashMap<String, Object>());

       EventModule[] modules;

       // A null or empty module list gives the bus a null array, which the bus treats as having no
       // modules.
       if (eventModules != null && eventModules.length > 0) {

           modules = new EventModule[eventModules.length];

           for (int i = 0; i < eventModules.length; i++) {

               Class<? extends EventModule> clazz =  eventModules[i];
               // Each module class needs an accessible no-argument constructor; otherwise
               // newInstance throws and create turns the failure into an IllegalStateException.
               modules[i] = clazz.newInstance();
           }

       } else {
           modules = null;
       }

       eventBus = new EventBusImpl(modules);
       this.crossSubscriber = crossSubscriber.newInstance();
       this.localSubscriber = localSubscriber.newInstance();
       this.dataModel = new ListenerRegistry();
       this.presenterRegistry = presenterRegistry.newInstance();
   }

    public synchronized static AppComponents create(Class<? extends RangePatternMatcher> backendClass,
                                                    Class<? extends PresenterRegistry> presenterRegistryClass,
                                                    Class<? extends CrossSubscriptionManager> crossSubscriberClass,
                                                    Class<? extends LocalSubscriptionManager> localSubscriberClass,
                                                    Class<? extends EventModule> ... eventModules) {

        if (instance == null) {

            try {

                instance = new AppComponents(backendClass, presenterRegistryClass, crossSubscriberClass,
                                                localSubscriberClass, eventModules);
                // The backend is instantiated only after construction. A failure here or in the
                // constructor resets instance to null, so a later call can retry, and the failure
                // is rethrown wrapped in an IllegalStateException.
                instance.backend = backendClass.newInstance();

            } catch (InstantiationException | IllegalAccessException e) {
                instance = null;
                throw new IllegalStateException(e);
            }

            // Both subscribers are refreshed, cross first and then local, only after the backend
            // is set and before the presenter registry's setup.
            AnchorHost crossSubscriber = instance.crossSubscriber;

            if (crossSubscriber != null) {
                crossSubscriber.refresh();
            }

            AnchorHost localSubscriber = instance.localSubscriber;

            if (localSubscriber != null) {
                localSubscriber.refresh();
            }

            instance.presenterRegistry.setup();

        } else {
            reentered = true;
            reentryCount++;
        }

        return instance;
    }

    /**
     * Synchronized like create, so concurrent first calls still build a single instance and no
     * other thread gets the instance before create has finished. Version info is loaded only on
     * this lazy path.
     */
    public synchronized static AppComponents getInstance() {

        // create the components on first access
        if(instance == null) {
            // AppBootstrap calls back into create. The lock on this class is reentrant, so the
            // nested synchronized call proceeds. The return value is discarded because create has
            // already stored it in instance.
            AppBootstrap.createAppComponents();
            AppBootstrap.loadVersionInfo();
        }

        return instance;
    }

    public static int getReentryCount() {
        return reentryCount;
    }

    public static boolean isReentered() {
        return reentered;
    }

    /**
     * Empties the shared map in place, so callers that hold the map from getCache see it empty.
     */
    public void clearCache() {
        cache.clear();
    }

    public CrossSubscriber getCrossSubscriber() {
        return crossSubscriber;
    }

    public LocalSubscriber getLocalSubscriber() {
        return localSubscriber;
    }

    /**
     * Returns the live synchronized map itself, not a copy.
     */
    public Map<String, Object> getCache() {
        return cache;
    }

    public ListenerRegistry getDataModel() {
        return dataModel;
    }

    public RangePatternMatcher getBackend() {
        return backend;
    }

    public EventBusImpl getEventBus() {
        return eventBus;
    }

    public PresenterRegistry getPresenterRegistry() {
        return presenterRegistry;
    }

    public void markDestroyed() {
        destroyed = true;
    }
}
