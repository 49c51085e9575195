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

/**
 * Process-wide singleton holding the event bus, registries and subscribers, built by create and
 * fetched by getInstance.
 */
public class AppComponents {


        public static int accentColor = Color.parseColor("#32d4df");

    private static AppComponents instance;
    /**
     * reentered turns true on the first create call after the instance exists. instanceCount
     * counts those extra calls, not instances: it is 0 after one creation and 1 after a second
     * call.
     */
    private static boolean reentered = false;
    private static int instanceCount = 0;

    public static boolean enableLogging = true;
    public static boolean verboseMode = false;

        private boolean destroyed = false;
        private final EventBusImpl eventBus;
        private final PresenterRegistry sessionManager;
        private final ListenerRegistry dataModel;
        private final CrossSubscriber stateStore;
        private final LocalSubscriber deviceModel;
        private RangePatternMatcher backend;
        private final Map<String, Object> cache;

    private AppComponents(Class<? extends RangePatternMatcher> backend,
                          Class<? extends PresenterRegistry> sessionManager,
                          Class<? extends CrossSubscriber> stateStore,
                          Class<? extends LocalSubscriber> deviceModel,
                          Class<? extends EventModule> ... eventModules)
                            throws IllegalAccessException, InstantiationException {

        // Single get and put calls are synchronized, but iterating still needs a lock on the map
        // itself.
        cache = Collections.synchronizedMap(new HashMap<String, Object>());

       // Stays null when no module classes are given, and the bus then starts without modules.
       EventModule[] modules;

       if (eventModules != null && eventModules.length > 0) {

           modules = new EventModule[eventModules.length];

           for (int i = 0; i < eventModules.length; i++) {

               Class<? extends EventModule> clazz =  eventModules[i];
               // Each class needs an accessible no-argument constructor; the array keeps the given
               // order, which becomes the bus lookup order.
               modules[i] = clazz.newInstance();
           }

       } else {
           modules = null;
       }

       eventBus = new EventBusImpl(modules);
       // The backend argument is not used here; create sets backend after construction.
       this.stateStore = stateStore.newInstance();
       this.deviceModel = deviceModel.newInstance();
       this.dataModel = new ListenerRegistry();
       this.sessionManager = sessionManager.newInstance();
   }

    public synchronized static AppComponents create(Class<? extends RangePatternMatcher> backendClass,
                                                    Class<? extends PresenterRegistry> sessionManagerClass,
                                                    Class<? extends CrossSubscriptionManager> stateStoreClass,
                                                    Class<? extends LocalSubscriptionManager> deviceModelClass,
                                                    Class<? extends EventModule> ... eventModules) {

        // Only the first call builds anything; later calls ignore their arguments and return the
        // existing instance.
        if (instance == null) {

            try {

                instance = new AppComponents(backendClass, sessionManagerClass, stateStoreClass,
                                                deviceModelClass, eventModules);
                instance.backend = backendClass.newInstance();

            } catch (InstantiationException | IllegalAccessException e) {
                instance = null;
                throw new IllegalStateException(e);
            }

            AnchorHost stateStore = instance.stateStore;

            if (stateStore != null) {
                stateStore.refresh();
            }

            AnchorHost deviceModel = instance.deviceModel;

            if (deviceModel != null) {
                deviceModel.refresh();
            }

            // Setup runs last, after both subscribers have been refreshed.
            instance.sessionManager.setup();

        } else {
            reentered = true;
            instanceCount++;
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
            AppBootstrap.createAppComponents();
            AppBootstrap.loadVersionInfo();
        }

        return instance;
    }

    public static int getInstanceCount() {
        return instanceCount;
    }

    public static boolean isReentered() {
        return reentered;
    }

    public void clearCache() {
        cache.clear();
    }

    public CrossSubscriber getStateStore() {
        return stateStore;
    }

    public LocalSubscriber getDeviceModel() {
        return deviceModel;
    }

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

    public PresenterRegistry getSessionManager() {
        return sessionManager;
    }

    public void markDestroyed() {
        destroyed = true;
    }
}
