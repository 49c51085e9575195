/*
 * Sends each call to every collector in the given set and merges their maps into one
 * LinkedHashMap, skipping null results. When two collectors return the same key, the one iterated
 * later wins, so the result depends on the set's iteration order.
 */
package state;

import app.mixer.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds and manages set of {@link StateCollector} objects, that use {@link java.util.Map}s. This component
 * is used as entry point for event handlers
 *
 */
public final class CompositeStateCollector implements StateCollector {

    Set<StateCollector> collectors;

    public CompositeStateCollector(Set<StateCollector> collectors) {
        this.collectors = collectors;
    }

    @Override
    public Map<String, Object> collectState(Parameter parameter, String selector, Object value, boolean makeSnaphot) {
        // A new map is built on each call, so callers get an empty map, not null, when the set is
        // empty or every collector returns null.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (StateCollector collector : collectors) {
            Map<String, Object> payloadPart = collector.collectState(parameter, selector, value, makeSnaphot);
            if (payloadPart != null) {
                result.putAll(payloadPart);
            }

        }
        return result;
    }

    @Override
    public Map<String, Object> collectStateByFlag(boolean isPreFader) {
        Map<String, Object> collectedValues = new LinkedHashMap<String, Object>();
        for (StateCollector collector : collectors) {
            Map<String, Object> stateOptional = collector.collectStateByFlag(isPreFader);
            if (stateOptional != null) {
                collectedValues.putAll(stateOptional);
            }
        }
        return collectedValues;
    }

}
