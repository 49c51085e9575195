/*
 * Maps each argument of a batch or format message onto the parameter at the same position in the
 * version's map, and stores the converted value.
 */
package listener;

import java.util.LinkedHashMap;
import java.util.Map;

import app.mixer.Parameter;
import osc.subscription.Subscription;

/**
 * Data of batch and format subscriptions: one argument per parameter. A float is a normalized
 * 0..1 value, a string is a name, an int is taken as it is.
 */
public class BatchListener extends SubscriptionListener {

	public BatchListener(subscription.SubscriptionListener owner, Subscription.SubscriptionType type) {
		super(owner, type);
	}

	@Override
	protected void applyArguments(LinkedHashMap<String, Parameter> params, Object[] args) {
		int i = 0;
		for (Map.Entry<String, Parameter> entry : params.entrySet()) {
			// Parameters beyond the argument count keep their old values; arguments beyond the
			// parameter count are ignored.
			if (i >= args.length) {
				break;
			}
			Object arg = args[i++];
			Parameter param = entry.getValue();
			Object value;
			if (arg instanceof Float) {
				value = param.fromNormalized((Float) arg);
			} else if (arg instanceof String) {
				value = param.truncate((String) arg);
			} else {
				// Any other type, such as an Integer from an 'i' tag or a byte[] blob, is stored
				// unchanged.
				value = arg;
			}
			setValue(value, param, entry.getKey());
		}
	}
}
