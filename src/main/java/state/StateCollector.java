/*
 * Event module that returns state maps for a parameter change or for the pre-fader flag.
 */
package state;

import app.mixer.Parameter;
import events.EventModule;

import java.util.Map;

public interface StateCollector extends EventModule {
    Map<String, Object> collectState(Parameter parameter, String selector, Object value, boolean makeSnapshot);
    Map<String, Object> collectStateByFlag(boolean isPreFader);
}
