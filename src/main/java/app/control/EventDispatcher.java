package app.control;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The EventDispatcher class implements a static queue of ControlEvents to be handled asynchronously
 * in a worker thread.
 */
public class EventDispatcher {

    /**
     * True to enable threading for enqueued event handling.
     *
     */
    public static boolean enabled = true;

    private static Thread worker;
    /**
     * Resolved once when the class loads, so every event goes to the singleton that existed then.
     */
    static ControlManager manager = ControlManager.getInstance();

    private static final ConcurrentLinkedQueue<ControlEvent> eventQueue = new ConcurrentLinkedQueue<ControlEvent>();

    /**
     * A null event adds nothing but still starts a worker when events are waiting. Events are
     * handled one at a time in FIFO order. Synchronized with the worker's exit, so an event is
     * never left behind by a worker that is just ending, and only one worker runs.
     */
    static synchronized void dispatch(ControlEvent event) {
        if (event != null) {
            eventQueue.add(event);
        } else if (eventQueue.isEmpty()) {
            return;
        }
        // With enabled false a worker is built and run inline every time, so dispatch returns only
        // after the queue is drained.
        if (worker == null || !worker.isAlive() || !enabled) {
            startWorker();
        }
    }

    /**
     * Returns true if the EventDispatcher's internal worker thread is running.
     *
     * @return true if the EventDispatcher's internal worker thread is running
     */
    public static synchronized boolean isRunning() {
        return (worker != null && worker.isAlive());
    }

    /**
     * Clears worker when the queue is empty, under dispatch's lock, so the next dispatch starts a
     * new one.
     */
    private static synchronized boolean hasEvents() {
        if (eventQueue.isEmpty()) {
            worker = null;
            return false;
        }
        return true;
    }

    private static void startWorker() {
        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                // The worker ends once it finds the queue empty; the next dispatch starts a new
                // thread.
                while (hasEvents()) {
                    ControlEvent event = eventQueue.poll();
                    if (event != null) {
                        switch (event.type) {
                            case START:
                                manager.startDevice(event.device);
                                break;
                            case STOP:
                                manager.stopDevice(event.device);
                                break;
                            case STOP_WHILE_GUARANTEED_ACTIVE:
                                manager.stopWhileGuaranteedActiveDevice(event.device);
                                break;
                            case DEMO_MODE_STATE_CHANGED:
                                manager.handleDemoModeChange();
                                break;
                            case NETWORK_STATE_CHANGED:
                                manager.handleNetworkStateChanged();
                                break;
                            case INTERIM_EVENT:
                                manager.handleInterimEvent(event.device, event.args);
                                break;
                            default:
                                // ignore
                        }
                    }
                }
            }
        });
        // run() executes the loop on the calling thread. worker is reset to null so no finished
        // Thread object is kept.
        if (!enabled) {
            worker.run();
            worker = null;
        } else {
            worker.start();
        }
    }

    /**
     * EventTypes enumerates valid named ControlEvents processed by the EventDispatcher and affecting
     * treatment of Subscriber objects.
     *
     *
     */
    enum EventType {
        /**
         * A new type needs a case in the worker's switch, or its events fall to default and are
         * dropped.
         */
        START, STOP, STOP_WHILE_GUARANTEED_ACTIVE, DEMO_MODE_STATE_CHANGED, NETWORK_STATE_CHANGED, INTERIM_EVENT
    }

}
