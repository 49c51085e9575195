package app.control;

import app.subscription.Subscriber;

/**
 * The ControlEventListener interface declares methods to be invoked to ensure thread safe
 * start/stop of Subscriber objects.
 *
 */
public interface ControlEventListener {

    /**
     * Notifies the ControlEventListener that a Subscriber object wishes to be stopped, even when
     * the current treatment for mutual exclusion of application access would not allow it. 
     *
     * @param device Subscriber object wishing to be stopped
     */
    void stopWhileGuaranteedActive(Subscriber device);

    /**
     * Notifies the ControlEventListener that a Subscriber object wishes to be started.
     *
     * @param device Subscriber object wishing to be started
     */
    void start(Subscriber device);

    /**
     * Notifies the ControlEventListener of a change in connection state.
     */
    void networkStateChanged();

    /**
     * Passes an arbitrary object type and object to update to the ControlEventListener.
     *
     * @param device Subscriber object that will consume the object
     * @param args   array of arbitrary objects consumed by the Subscriber given as first argument
     */
    void interimEvent(Subscriber device, Object... args);

    /**
     * Notifies the ControlEventListener of a change to the state of the demo mode.
     */
    void demoModeStateChanged();

    /**
     * Notifies the ControlEventListener that a Subscriber object wishes to be stopped.
     *
     * @param device Subscriber object wishing to be stopped
     */
    void stop(Subscriber device);

}
