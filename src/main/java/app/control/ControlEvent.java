package app.control;

import app.subscription.Subscriber;

/**
 * The ControlEvent class represents an event affecting a Subscriber.  ControlEvent objects are enqueued
 * and handled asynchronously in a worker thread by the EventDispatcher.
 *
 *
 */
public class ControlEvent {

    /**
     * EventType of this ControlEvent.
     */
    EventDispatcher.EventType type;

    /**
     * Subscriber to handle this event.
     */
    Subscriber device;

    /**
     * Arbitrary objects which a Subscriber can be instructed to handle.
     */
    Object[] args;

    /**
     * Constructs a ControlEvent given a named EventType, a Subscriber to handle it and array of
     * arbitrary additional objects.
     *
     * @param type   Named EventType
     * @param device Subscriber to handle this ControlEvent
     * @param args   array of arbitrary objects
     */
    public ControlEvent(EventDispatcher.EventType type, Subscriber device, Object... args) {
        // The worker reads these fields directly. device is null for the network and demo-mode
        // events. args is an empty array when no extras are given, and the caller's array is kept,
        // not copied.
        this.type = type;
        this.device = device;
        this.args = args;
    }

}
