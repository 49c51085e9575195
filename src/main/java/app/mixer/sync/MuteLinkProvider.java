/*
 * Maps each registered anchor id to the mixer paths it subscribes to and to the subscription class
 * that carries them. setup registers six anchors, and onRefresh reads the bus and input index
 * ranges from the backend into fields. dispatch turns an anchor into path strings, followed for
 * range anchors by those bounds, and instantiateSubscription picks a Format, Batch or meter-batch
 * subscription by the same ids. The range fields stay 0 until onRefresh has run, so dispatch for
 * 2001, 2003 and 2006 depends on an earlier refresh.
 */
package app.mixer.sync;

import app.subscription.CrossSubscriptionManager;
import app.mixer.ChannelPaths;
import app.mixer.ChannelPaths.ChannelType;
import app.ui.anchor.AnchorRegistry.Anchor;
import appcore.AppComponents;
import app.binding.RangePatternMatcher;
import osc.subscription.BatchSubscription;
import osc.subscription.FormatSubscription;
import osc.subscription.MeterBatchSubscription;
import osc.subscription.MultiParamSubscription;
import osc.subscription.Subscription;
import subscription.SubscriptionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscriptions for bus and input configuration, mute/link state and input meters.
 */
public class MuteLinkProvider extends CrossSubscriptionManager {
	// config info
	private int	busMin;
	private int	busMax;
	/**
	 * inputMin and inputMax span the combined CH, AUX and FXRTN indices set by onRefresh.
	 */
	private int	inputMin;
	private int	inputMax;

	@Override
	protected List<Object> dispatch (Anchor anchor, Object... data) {
		List<Object> result = null;

		boolean active = true;
		// A leading Boolean in data is read as the active flag. A missing or non-Boolean first
		// element leaves it true, and false returns null with no paths.
		if (data != null && data.length != 0 && data[0] instanceof Boolean) active = (Boolean)data[0];
		if (!active) return result;

		result = new ArrayList<Object>();

		switch (anchor.getAnchorId()) {
			case (2000):
			// bus mute/link changed
				result.add("/config/buslink/1-2");
				result.add("/config/buslink/3-4");
				result.add("/config/buslink/5-6");
				result.add("/-prefs/hardmute");
				result.add("/-prefs/dcamute");
				result.add("/config/mute/1");
				result.add("/config/mute/2");
				result.add("/config/mute/3");
				result.add("/config/mute/4");
				result.add("/dca/1/on");
				result.add("/dca/2/on");
				result.add("/dca/3/on");
				result.add("/dca/4/on");
				result.add("/config/linkcfg/fdrmute");
				// The path list ends with two integer zeros, in the same place where the range
				// anchors put their bounds.
				result.add(0);
				result.add(0);
			break;

			case (2001):
			// bus config
				result.add("/config/name");
				result.add("/config/color");
				result.add("/grp/dca");
				result.add("/grp/mute");
				// The two trailing integers bound the bus indices that the four per-bus paths are
				// requested for, from busMin to busMax as read by onRefresh.
				result.add(busMin);
				result.add(busMax);
			break;

			case (2002):
			// input meters
				result.add(ChannelPaths.MeterType.METERS_1.getPath());
			break;

			case (2003):
			// input config
				result.add("/config/name");
				result.add("/config/color");
				result.add("/grp/dca");
				result.add("/grp/mute");
				// Same layout as 2001, but over the combined input range.
				result.add(inputMin);
				result.add(inputMax);
			break;

			case (2005):
			// input mute/link changed
				result.add("/config/chlink/1-2");
				result.add("/config/chlink/3-4");
				result.add("/config/chlink/5-6");
				result.add("/config/chlink/7-8");
				result.add("/config/chlink/9-10");
				result.add("/config/chlink/11-12");
				result.add("/config/chlink/13-14");
				result.add("/config/chlink/15-16");
				result.add("/-prefs/hardmute");
				result.add("/-prefs/dcamute");
				result.add("/config/mute/1");
				result.add("/config/mute/2");
				result.add("/config/mute/3");
				result.add("/config/mute/4");
				result.add("/dca/1/on");
				result.add("/dca/2/on");
				result.add("/dca/3/on");
				result.add("/dca/4/on");
				result.add(0);
				result.add(0);
			break;

			case (2006):
			// MIXER mute only
				result.add("/mix/on");
				result.add(busMin);
				result.add(busMax);
			break;

			// Ids not handled here yield null rather than an empty list.
			default: return null;
		}

		if (result.size() == 0) result = null;

		return result;
	}

	@Override
	protected void setup () {
		registerAnchor(2000, "MBlnk", false, 10);	// bus link & mute udate
		registerAnchor(2001, "MBcfg", false, 10);	// bus config subscription
		registerAnchor(2002, "INmtr", true,   1);	// input meters
		registerAnchor(2003, "INcfA", false, 10);	// input config subscription
		registerAnchor(2005, "INlnk", false, 10);	// input link and mute update
		registerAnchor(2006, "MiMut", false, 10);	// MIXER mute update
	}

	@Override
	protected void onRefresh () {
		RangePatternMatcher backend = AppComponents.getInstance().getBackend();

		// bus dimensions
		busMin = backend.firstIndexOf(ChannelType.BUS.name());
		// busMin and busMax are the first and last backend indices of the BUS type.
		busMax = backend.lastIndexOf(ChannelType.BUS.name());

		// input dimensions
		inputMin = backend.firstIndexOf(ChannelType.CH.name());
		// Taking the smallest first index and the largest last index over CH, AUX and FXRTN gives
		// one span. For example, CH 1-32, AUX 33-38 and FXRTN 39-46 give inputMin 1 and inputMax
		// 46.
		inputMin = Math.min(backend.firstIndexOf(ChannelType.AUX.name()), inputMin);
		inputMin = Math.min(backend.firstIndexOf(ChannelType.FXRTN.name()), inputMin);
		inputMax = backend.lastIndexOf(ChannelType.CH.name());
		inputMax = Math.max(backend.lastIndexOf(ChannelType.AUX.name()), inputMax);
		inputMax = Math.max(backend.lastIndexOf(ChannelType.FXRTN.name()), inputMax);
	}

	@Override
	protected Subscription instantiateSubscription (Anchor anchor, SubscriptionListener listener, boolean active, List<Object> paths, int port) {
		MultiParamSubscription sub = null;
		switch (anchor.getAnchorId()) {
			case (2000):
			// Ids 2000 and 2005 use a FormatSubscription, and both pass null for types and
			// identifier.
			case (2005): sub = new FormatSubscription(anchor.getName(), active, paths, null, port, listener, null); break;
			case (2001):
			case (2003):
			case (2006): sub = new BatchSubscription( anchor.getName(), active, paths, null, port, listener, null); break;
			// Only the input meter anchor 2002 gets a MeterBatchSubscription. Any id not listed
			// leaves sub null, so null is returned.
			case (2002): sub = new MeterBatchSubscription(anchor.getName(), active, paths, null, port, listener, null); break;
		}

		return sub;
	}
}
