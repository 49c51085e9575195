/*
 * Callback the bus invokes with the event id and its arguments.
 */
package events;

public interface EventListener {

    void onEvent(int what, Object... data);
}
