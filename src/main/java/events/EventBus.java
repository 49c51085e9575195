/*
 * Contract for registering listeners per integer event id and dispatching events to them.
 */
package events;

public interface EventBus {

    void register(EventListener listener, int... eventIds);

    void unregister(EventListener listener, int... eventIds);

    void dispatch(int what, Object... args);

}
