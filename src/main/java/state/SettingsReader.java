/*
 * Event module that returns the value stored for a selector and parameter.
 */
package state;

import app.mixer.Parameter;
import events.EventModule;

public interface SettingsReader extends EventModule {
    Object getValue(String selector, Parameter parameter);
}
