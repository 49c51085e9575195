package app.control;

import android.app.Activity;

import app.assignments.GlobalPreferences;
import app.assignments.PresetStore;
import app.network2.DeviceConnection;
import app.notification.AppNotificationManager;
import app.subscription.Subscriber;
import app.wifi.control.WifiMonitor;
import app.wifi.stub.ConsoleLinkException;
import dialogs.DialogHelper;
import subscription.SubscriptionManager;
import wifi.ConnectivityTracker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ControlManager class is a singleton implementing the ControlEventListener interface.
 */
public final class ControlManager implements ControlEventListener {

    /* Singleton Instance. */
    private static ControlManager instance = new ControlManager();

    private final ConnectivityTracker connectionState = ConnectivityTracker.getInstance();
    private final PresetStore assignmentStore;
    private final GlobalPreferences presetList;


    /**
     * Set by startDevice and cleared only when the current device is released without forceAll.
     * The demo-mode and network handlers read it to decide whether to restart anything.
     */
    private boolean active = false;
    private boolean demoMode = false;
    private boolean connected = true;

    private Subscriber currentDevice = null;
    /**
     * Holds only Subscribers that were not available when started. An available one becomes
     * currentDevice instead.
     */
    private final Set<Subscriber> devices;

    /**
     * Singleton constructor.
     */
    private ControlManager() {
        assignmentStore = PresetStore.getInstance();
        presetList = GlobalPreferences.getInstance();
        this.devices = Collections.synchronizedSet(new HashSet<Subscriber>());
    }

    /**
     * Acts only while the device connection is not CONNECTED. A ConsoleLinkException from
     * checkConnection toggles Wi-Fi and shows the connection error on the requester, which must be
     * an Activity. The catch is reachable only when getConnection() is non-null.
     */
    private void checkDeviceConnection(Subscriber device) {
        if (connectionState.getDeviceConnection().getStatus() != DeviceConnection.ConnectionStatus.CONNECTED) {
            try {
                if (device.getConnection() != null) {
                    ((SubscriptionManager) device.getConnection()).checkConnection();
                }
            } catch (ConsoleLinkException wsb) {
                WifiMonitor.toggleWifi();
                DialogHelper.showConnectionError(((Activity)((SubscriptionManager) device.getConnection()).getRequester()));
            }
        }
    }

    private void onStartCleanup() {
    }

    /**
     * Nothing is written unless the mapping needs saving. A null demoMode lets the store choose
     * the demo file from connection availability.
     */
    private void persistAssignments() {
        assignmentStore.savePreferences(false, null, false);
        presetList.savePresetList();
    }

    /**
     * Called before each decision so the flags reflect the tracker at that moment. demoMode
     * mirrors isAvailable(), and connected is true only for ConnectionState.CONNECTED.
     */
    private void refreshState() {
        this.demoMode = connectionState.isAvailable();
        this.connected = connectionState.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED;
    }

    /**
     * Returns the ControlManager's singleton instance.
     *
     * @return ControlManager's singleton instance
     */
    public static ControlManager getInstance() {
        synchronized (ControlManager.class) {
            if (instance == null) {
                instance = new ControlManager();
            }
        }
        return instance;
    }

    /**
     * With forceAll true the current-device teardown is skipped. A device that is no longer
     * available is detached and dropped from devices. If it still runs while connected, it is
     * released with the inverse of active and is polled every 1 ms for up to 2000 ms to stop. On timeout the
     * method returns without error.
     */
    private final void releaseDevice(Subscriber device, boolean forceAll) {
        if (device == null) {
            return;
        }

        if (device.isAvailable()) {
            // currentDevice keeps its reference here; only active, the notification and the UI are
            // reset.
            if (device.equals(currentDevice) && !forceAll) {
                this.active = false;
                if (!device.isClosed()) {
                    AppNotificationManager.getInstance().dismiss();
                }
                currentDevice.detachUi();
                persistAssignments();
            }
        }
        if (!device.isAvailable()) {
            device.detachUi();
            devices.remove(device);
        }
        refreshState();
        if (device.isRunning() && connected) {
            device.release(!active);
            long preemptionTime = System.currentTimeMillis();
            while (device.isRunning()) {
                try {
                    // Interruption is swallowed, so only the 2000 ms limit ends the wait.
                    Thread.sleep(1);
                } catch (InterruptedException ie) {
                }
                if (System.currentTimeMillis() - preemptionTime > 2000) {
                    return;
                }
            }
        }
    }

    /**
     * Calls the EventDispatcher to dispatch a STOP_WHILE_GUARANTEED_ACTIVE event on behalf of a
     * Subscriber object.  <br>
     * Note: Dispatched events are handled <b>asynchronously and in a worker thread</b>.
     *
     * @param device Subscriber object requesting this treatment
     */
    @Override
    public final void stopWhileGuaranteedActive(Subscriber device) {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.STOP_WHILE_GUARANTEED_ACTIVE, device));
    }

    /**
     * Calls the EventDispatcher to dispatch a START event on behalf of a Subscriber object.  <br>
     * Note: All dispatched events are handled <b>asynchronously and in a worker thread</b>.
     *
     * @param device Subscriber object requesting this treatment
     */
    @Override
    public final void start(Subscriber device) {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.START, device));
    }

    /**
     * Calls the EventDispatcher to dispatch a NETWORK_STATE_CHANGED event.  <br>
     * Note: Dispatched events are handled <b>asynchronously and in a worker thread</b>.
     */
    @Override
    public final void networkStateChanged() {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.NETWORK_STATE_CHANGED, null));
    }

    /**
     * Calls the EventDispatcher to dispatch a INTERIM event on behalf of a Subscriber object.  <br>
     * Note: All dispatched events are handled <b>asynchronously and in a worker thread</b>.
     *
     * @param device Subscriber object requesting this treatment
     * @param args   array of arbitrary objects consumed by the Subscriber given as first argument
     */
    @Override
    public final void interimEvent(Subscriber device, Object... args) {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.INTERIM_EVENT, device, args));
    }

    /**
     * Calls the EventDispatcher to dispatch a DEMO_MODE_STATE_CHANGED event.  <br>
     * Note: All dispatched events are handled <b>asynchronously and in a worker thread</b>.
     */
    @Override
    public final void demoModeStateChanged() {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.DEMO_MODE_STATE_CHANGED, null));
    }

    /**
     * Calls the EventDispatcher to dispatch a STOP event on behalf of a Subscriber object.  <br>
     * Note: All dispatched events are handled <b>asynchronously and in a worker thread</b>.
     *
     * @param device Subscriber object requesting this treatment
     */
    @Override
    public final void stop(Subscriber device) {
        EventDispatcher.dispatch(new ControlEvent(EventDispatcher.EventType.STOP, device));
    }

    /**
     * The branches are checked in order, so the early return wins: a running current device in
     * active non-demo mode is left alone.
     */
    final void handleDemoModeChange() {
        refreshState();
        if (currentDevice != null) {
            if (currentDevice.isRunning() && !demoMode && active) {
                /**
                 * return here to prevent:
                 * 1. changing active state when no active state transition has taken place.
                 * 2. unnecessary starting of the current device which is already running
                 */
                return;
            } else if (currentDevice.isRunning() && (demoMode || !active) && connected) {
                // The current device is released last, so its subscriptions end up destroyed even if
                // the set also contains it.
                for (Subscriber d : devices) {
                    d.release(false);
                }
                currentDevice.release(true);
            } else if (!currentDevice.isRunning() && !demoMode && connected) {
                // Other devices are started before the current one.
                for (Subscriber d : devices) {
                    d.start();
                }
                currentDevice.start();
            } else if (currentDevice.isRunning()) {
                // nothing to change
            }
        }

    }

    /**
     * True if a Subscriber instance is active.
     *
     * @return true if a Subscriber instance is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Runs only when connected, not in demo mode, active and with a current device. Stopped
     * devices are restarted, then the current device's connection is checked.
     */
    final void handleNetworkStateChanged() {
        refreshState();
        if (connected && currentDevice != null && !demoMode && active) {
            for (Subscriber device : devices) {
                if (!device.isRunning()) {
                    device.start();
                }
            }
            if (!currentDevice.isRunning()) {
                currentDevice.start();
            }
            checkDeviceConnection(currentDevice);
        }
    }

    /**
     * A null device drops the event. args reach update() as the array given to the dispatch call.
     */
    final void handleInterimEvent(Subscriber device, Object... args) {
        if (device != null) {
            device.update(args);
        }
    }

    /**
     * The clearing step runs only on the transition from inactive, so it must come before active
     * is set true. An available device replaces currentDevice after the previous one's connection
     * is stopped, even when it is the same device. Other devices join the set.
     */
    final void startDevice(Subscriber device) {

        if (device != null) {

            // Category 1 is cancelled only while the device connection is CONNECTED and the device
            // is not closed.
            if (connectionState.getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
                if (!device.isClosed()) {
                    AppNotificationManager.getInstance().cancelCategory(1);
                }
            }
            if (!active) {
                if (!device.isClosed()) {
                    AppNotificationManager.getInstance().restoreAll();
                }
                onStartCleanup();
            }
            this.active = true;
            if (device.isAvailable()) {
                if (currentDevice != null
                        && currentDevice.getConnection() != null) {
                    ((SubscriptionManager) currentDevice.getConnection())
                            .stopMonitoring();
                }
                currentDevice = device;

            } else {
                devices.add(device);
            }
            refreshState();
            // Starts only when the device is not running, not in demo mode and connected. It then
            // polls every 25 ms for up to 3000 ms, and on timeout returns before
            // checkDeviceConnection runs.
            if (!device.isRunning() && !demoMode && connected) {
                long preemptionTime = System.currentTimeMillis();
                device.start();
                while (!device.isRunning()) {
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException ie) {
                    }
                    if (System.currentTimeMillis() - preemptionTime > 3000) {
                        return;
                    }
                }
            }
            checkDeviceConnection(device);
        }
    }

    /**
     * Regular stop: a current device gets the full teardown, including saving the assignments.
     */
    final void stopDevice(Subscriber device) {
        releaseDevice(device, false);
    }

    /**
     * Stops without the current-device teardown; active, notifications and saved assignments are
     * left unchanged.
     */
    final void stopWhileGuaranteedActiveDevice(Subscriber device) {
        releaseDevice(device, true);
    }

}
