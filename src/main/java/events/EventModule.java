package events;

/**
 * Marker type of the modules held by the event bus (AppComponents.create builds them).
 * EventBusImpl sorts them by StateCollector / SettingsReader and finds them by class.
 */
public interface EventModule {
}
