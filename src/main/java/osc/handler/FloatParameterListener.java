package osc.handler;

import java.util.Date;
import java.util.List;

import app.binding.BasePropertyHolder;
import app.binding.RangePatternMatcher;
import app.mixer.Parameter.PrimitiveType;
import appcore.AppComponents;
import choice.CheckableBinding;
import choice.WidgetController;
import osc.OscListener;
import osc.OscMessage;

public class FloatParameterListener extends BasePropertyHolder implements OscListener {

	final byte[] buffer = new byte[PrimitiveType.INTEGER.getSize()];
	Object[] values;

	Object value;
	int bits;

	private List<WidgetController> children;

	public FloatParameterListener(AppComponents c) {
		super(c);
	}

	@Override
	public void handle(Date time, OscMessage message) {

		values = message.getArguments();

		// Only the first argument is used, and it must be a Float. The value is converted from
		// normalized form by the format of the matched address and cached under that address. Then
		// only shown controllers are refreshed, and every controller must be a CheckableBinding.
		if (values.length > 0) {
			Object v = values[0];

			final String address = message.getAddress();

			RangePatternMatcher.MatchOutcome match = this.store.getBackend().match(address, false);

			Float val = (Float) v;
			bits = Float.floatToIntBits(val.floatValue());

			value = match.getFormat().fromNormalized(Float.intBitsToFloat(bits));

			this.store.getCache().put(address, value);

			children = this.store.getDataModel().getListeners(address);

			if (children != null) {
				for (WidgetController controller : children) {
					if (((CheckableBinding) controller).isShown())
						controller.postRefresh();
				}
			}

		}
	}
}
