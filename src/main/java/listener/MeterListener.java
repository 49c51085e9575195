package listener;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import app.mixer.Parameter;
import osc.subscription.Subscription;

/**
 * Data of meter subscriptions: one blob of big-endian 16-bit levels in 1/256 dB, one per
 * parameter, mapped onto the meter scale 0..10000.
 */
public class MeterListener extends SubscriptionListener {

	public MeterListener(subscription.SubscriptionListener owner, Subscription.SubscriptionType type) {
		super(owner, type);
	}

	@Override
	protected void applyArguments(LinkedHashMap<String, Parameter> params, Object[] args) {
		if (args.length < 1 || !(args[0] instanceof byte[])) {
			return;
		}
		ByteBuffer levels = ByteBuffer.wrap((byte[]) args[0]);
		for (Map.Entry<String, Parameter> entry : params.entrySet()) {
			if (levels.remaining() < 2) {
				break;
			}
			Parameter param = entry.getValue();
			setValue(param.clampValue(levels.getShort()), param, entry.getKey());
		}
	}
}
