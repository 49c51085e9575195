/*
 * Decodes the single meter blob of a message into one level per parameter, in map order. Each
 * level is pushed both to the widgets registered for that key and into the data model.
 */
package listener;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.mixer.Parameter;
import choice.WidgetController;
import osc.subscription.Subscription;

/**
 * Data of meter subscriptions: one blob of big-endian 16-bit levels in 1/256 dB, one per
 * parameter, mapped onto the meter scale 0..10000. Meter widgets keep their levels in their own
 * value slots (as the demo MeterPoller feeds them), so each level is handed to them as well.
 */
public class MeterListener extends SubscriptionListener {

	public MeterListener(subscription.SubscriptionListener owner, Subscription.SubscriptionType type) {
		super(owner, type);
	}

	@Override
	protected void applyArguments(LinkedHashMap<String, Parameter> params, Object[] args) {
		// A message without a leading blob is dropped whole, and no level changes.
		if (args.length < 1 || !(args[0] instanceof byte[])) {
			return;
		}
		ByteBuffer levels = ByteBuffer.wrap((byte[]) args[0]);
		for (Map.Entry<String, Parameter> entry : params.entrySet()) {
			// A blob that is too short leaves the remaining parameters untouched; an odd trailing
			// byte is ignored.
			if (levels.remaining() < 2) {
				break;
			}
			Parameter param = entry.getValue();
			// ByteBuffer reads big-endian by default and getShort sign-extends, so the bytes FF 00
			// give -256 before clampValue.
			int level = param.clampValue(levels.getShort());
			List<WidgetController> widgets = store.getDataModel().getListeners(entry.getKey());
			if (widgets != null) {
				for (WidgetController w : widgets) {
					w.updateValue(level, entry.getKey());
				}
			}
			setValue(level, param, entry.getKey());
		}
	}
}
