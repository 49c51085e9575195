package app.mixer.sync;

import app.subscription.LocalSubscriptionManager;
import app.assignments.McaManager;
import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import app.mixer.ChannelPaths;
import app.mixer.ChannelPaths.ChannelType;
import app.ui.anchor.AnchorRegistry.Anchor;
import app.util.Texts;
import appcore.AppComponents;
import app.binding.RangePatternMatcher;
import device.BusSelection;
import osc.subscription.BatchSubscription;
import osc.subscription.ExpandingSubscription;
import osc.subscription.FormatSubscription;
import osc.subscription.Subscription;
import subscription.SubscriptionListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Subscriptions for the current mix bus, its levels and pans, and the MCA group inputs.
 */
public class ChannelProvider extends LocalSubscriptionManager {
	// config info
	protected static int	busOffset;
	/**
	 * Static, so every instance shares the values written by the latest onRefresh.
	 */
	protected static int	channelMin;
	protected static int	channelMax;

	// find the inputs assigned to MCA group N
	private TreeSet<String> findNames (int assignment) {
		// Stays null when no McaManager is registered, and callers skip that group.
		TreeSet<String> result = null;

		McaManager mca = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
		if (mca != null) result = mca.getInputs(assignment);

		return result;
	}

	/**
	 * Builds paths for the current mix bus. When no bus is selected (offline), most anchors yield
	 * null. Anchor 1007 still lists names, colours and groups while offline.
	 */
	@Override
	protected List<Object> dispatch (Anchor anchor, Object... data) {
		List<Object> result = null;

		boolean active = true;
		if (data != null && data.length != 0 && data[0] instanceof Boolean) active = (Boolean)data[0];
		if (!active) return result;

		boolean online;
		int selectedBus;
		int primaryBus;
		boolean linked;
		int secondaryBus;
		int oddBus;
		BusSelection busSelection = AlbeRixState.getInstance();

		// Read all bus state under one lock so selectedBus, primaryBus, secondaryBus and oddBus come
		// from the same update. linked is forced false while offline.
		synchronized (busSelection) {
			selectedBus = busSelection.getSelectedBus();
			online = (selectedBus > 0);
			if (online) linked = busSelection.isSelectionLinked();
			else linked = false;
			primaryBus = busSelection.getPrimaryBus();
			secondaryBus = busSelection.getSecondaryBus();
			oddBus = busSelection.getOddBusOfPair();
		}

		// Index of the last bus, for example a bus range count of 1 and selectedBus 2 give 2.
		int last = AppComponents.getInstance().getBackend().firstIndexOf("BUS") + selectedBus - 1;
		String config = ChannelPaths.buildConfigPath(last);

		result = new ArrayList<Object>();

		String path = null;
		int offset = 0;
		switch (anchor.getAnchorId()) {
			case (1000):
			// main & secondary bus config
				if (online) {
					result.add("/config/name");
					result.add("/config/color");
					result.add("/mix/on");
					// The range runs from busOffset+primaryBus to busOffset+secondaryBus when linked, else
					// to busOffset+selectedBus. With busOffset 0, primaryBus 1 and selectedBus 4 that is 1
					// to 4.
					result.add(busOffset+primaryBus);
					if (linked) result.add(busOffset+secondaryBus);
					else result.add(busOffset+selectedBus);
				}
			break;

			case (1001):
			// main & secondary bus mutes/links
				if (online) {
					result.add(config);
					result.add("/config/linkcfg/fdrmute");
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
				}
			break;

			case (1003):
			// main & secondary bus mutes/levels/onoffs
				if (online) {
					result.add("/mix/fader");
					result.add("/mix/on");
					result.add("/grp/dca");
					result.add("/grp/mute");
					result.add(busOffset+primaryBus);
					if (linked) result.add(busOffset+secondaryBus);
					else result.add(busOffset+selectedBus);
				}
			break;

			case (1004):
			// main mix level only
				if (online) {
					// The level path uses the primary bus number, padded to two digits.
					path = "/mix/" + Texts.padNumber(primaryBus, 2) + "/level";
					result.add(path);
					result.add("/mix/on");
					result.add(channelMin);
					result.add(ChannelProvider.channelMax);
				}
			break;

			case (1005):
			// alternate mix pan only
				if (online) {
					path = "/mix/" + Texts.padNumber(oddBus, 2) + "/pan";
					result.add(path);
					result.add(channelMin);
					result.add(ChannelProvider.channelMax);
				}
			break;

			case (1007):
			// MCA group only
				for (int i = 0; i < 4; i++) {
					TreeSet<String> inputs = findNames(i);
					if (inputs != null && inputs.size() == 1) {
						path = inputs.iterator().next();
						result.add(path+"/config/name");
						result.add(path+"/config/color");
						result.add(path+"/grp/dca");
						result.add(path+"/grp/mute");
						if (online) result.add(path+"/mix/on");
					}
				}	// for (int i = 0; i < 4; i++) {...}
				// The 0, 0 pair is added only after some path, so an empty list still becomes
				// null.
				if (result.size() > 0) {
					result.add(0);
					result.add(0);
				}
			break;

			case (1008):
			// MCA level only
				if (online) {
					for (int i = 0; i < 4; i++) {
						TreeSet<String> inputs = findNames(i);
						if (inputs != null && inputs.size() == 1) {
							path = inputs.iterator().next();
							result.add(path+"/mix/" + Texts.padNumber(primaryBus, 2) + "/level");
						}
					}	// for (int i = 0; i < 4; i++) {...}
					if (result.size() > 0) {
						result.add(0);
						result.add(0);
					}
				}	// if (online) {...}
			break;

			case (1009):
			case (1010):
			case (1011):
			case (1012):
			// unique MC level sends
				if (online) {
					// Anchor 1009 keeps offset 0, so anchors 1009 to 1012 map to MCA groups 0 to
					// 3.
					switch (anchor.getAnchorId()) {
						case (1010): offset = 1; break;
						case (1011): offset = 2; break;
						case (1012): offset = 3; break;
					}
					TreeSet<String> inputs = findNames(offset);
					// Single-input groups are covered by 1007 and 1008, so fewer than two inputs
					// gives null.
					if (inputs == null || inputs.size() < 2) return null;

					// TreeSet iterates in sorted order, so the path order is the same on every
					// call.
					for (String input : inputs) result.add(input+"/mix/" + Texts.padNumber(primaryBus, 2) + "/level");

					if (result.size() > 0) {
						result.add(0);
						result.add(0);
					}
				}	// if (online) {...}
			break;

			default: return null;
		}

		if (result.size() == 0) result = null;

		return result;
	}

	@Override
	protected void setup () {
		// These ids must match the cases in dispatch and instantiateLocalSubscription.
		registerAnchor(1000, "MBcf1", false, 10);
		registerAnchor(1001, "MBlk1", false, 10);
		registerAnchor(1003, "MBlv1", false,  1);
		registerAnchor(1004, "INl48", false,  1);
		registerAnchor(1005, "INp48", false,  1);
		registerAnchor(1007, "MCc04", false, 10);
		registerAnchor(1008, "MCl04", false,  2);
		registerAnchor(1009, "MC1al", false,  2);
		registerAnchor(1010, "MC2al", false,  2);
		registerAnchor(1011, "MC3al", false,  2);
		registerAnchor(1012, "MC4al", false,  2);
	}

	/**
	 * busOffset is the bus range count minus one, so a count of 1 gives 0. The channel range spans
	 * CH, AUX and FXRTN: lowest range count and highest segment count of the three.
	 */
	@Override
	protected void onRefresh () {
		RangePatternMatcher backend = AppComponents.getInstance().getBackend();

		// bus dimensions
		ChannelProvider.busOffset = backend.firstIndexOf(ChannelType.BUS.name()) - 1;

		// channel input dimensions
		channelMin = backend.firstIndexOf(ChannelType.CH.name());
		channelMax = backend.lastIndexOf(ChannelType.CH.name());
		channelMin = Math.min(backend.firstIndexOf(ChannelType.AUX.name()), channelMin);
		channelMin = Math.min(backend.firstIndexOf(ChannelType.FXRTN.name()), channelMin);
		channelMax = Math.max(backend.lastIndexOf(ChannelType.AUX.name()), channelMax);
		channelMax = Math.max(backend.lastIndexOf(ChannelType.FXRTN.name()), channelMax);
	}

	/**
	 * Returns null for an anchor id not listed here.
	 */
	@Override
	protected Subscription instantiateLocalSubscription (Anchor anchor, SubscriptionListener listener, String identifier, boolean active, List<Object> paths, LinkedHashMap<String, Parameter> types,
			int port) {
		ExpandingSubscription sub = null;
		switch (anchor.getAnchorId()) {
			case (1001):
			case (1007):
			case (1008):
			case (1009):
			case (1010):
			case (1011):
			case (1012): sub = new FormatSubscription(anchor.getName(), active, paths, types, port, listener, identifier); break;

			case (1000):
			case (1003):
			case (1004):
			case (1005): sub = new BatchSubscription(anchor.getName(), active, paths, types, port, listener, identifier); break;
		}

		return sub;
	}
}
