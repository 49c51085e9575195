/*
 * Base class for the listeners of one subscription. register sets the id and address, and
 * putVersionParams stores one parameter map per version. The OscDispatcher calls handle for each
 * data message at getPath. handle takes the map for the version named in the address and lets the
 * subclass convert the arguments. It then applies the values, reports the collected views and the
 * subscription id to the owner, and resets the collected views for the next message.
 */
package listener;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.binding.BasePropertyHolder;
import app.mixer.Parameter;
import appcore.AppComponents;
import osc.OscListener;
import osc.OscMessage;
import osc.subscription.Subscription;

/**
 * Receives the data messages of one subscription. The console answers a subscription under
 * "/" + the (versioned) subscription name, with the values of the subscribed parameters in the
 * order the subscription built them. Each subscription version keeps its own parameter map.
 * After each message the views bound to changed values are handed to the owner, and the owner is
 * told that the (unversioned) subscription is alive.
 */
public abstract class SubscriptionListener extends BasePropertyHolder implements OscListener {

	private volatile subscription.SubscriptionListener owner;
	private String subId;
	private volatile String versionedPath;
	/**
	 * Synchronized so that putVersionParams and the lookup in handle may run on different threads.
	 */
	private final Map<Integer, LinkedHashMap<String, Parameter>> versionParams =
			Collections.synchronizedMap(new HashMap<Integer, LinkedHashMap<String, Parameter>>());

	protected SubscriptionListener(subscription.SubscriptionListener owner, Subscription.SubscriptionType type) {
		super(AppComponents.getInstance());
		this.owner = owner;
		resetListeners();
	}

	/**
	 * @param subId the unversioned subscription id reported to the owner
	 * @param path the name the data is addressed to until a versioned one is set
	 */
	public void register(String subId, String path) {
		this.subId = subId;
		this.versionedPath = path;
	}

	public void putVersionParams(LinkedHashMap<String, Parameter> params, int version) {
		versionParams.put(version, params);
	}

	public LinkedHashMap<String, Parameter> getVersionParams(int version) {
		return versionParams.get(version);
	}

	public void setVersionedPath(String versionedPath) {
		this.versionedPath = versionedPath;
	}

	/** The OSC address the data of the current version arrives at. */
	public String getPath() {
		return "/" + versionedPath;
	}

	public subscription.SubscriptionListener getOwner() {
		return owner;
	}

	public void setOwner(subscription.SubscriptionListener owner) {
		this.owner = owner;
	}

	@Override
	public void handle(Date time, OscMessage message) {
		// With subId "meters", the address "/meters_u3" selects version 3's map; a version that
		// was never put gives null, and the message is dropped.
		LinkedHashMap<String, Parameter> params = getVersionParams(versionOf(message.getAddress()));
		if (params == null) {
			return;
		}
		applyArguments(params, message.getArguments());
		applySettings(true);
		// Read once into a local, so a concurrent setOwner(null) cannot take effect between the
		// two calls.
		subscription.SubscriptionListener o = owner;
		if (o != null) {
			o.onDataReceived(copyListeners());
			o.onSubscriptionChanged(subId);
		}
		resetListeners();
	}

	/** Turns the message arguments into data model values, one per parameter in map order. */
	protected abstract void applyArguments(LinkedHashMap<String, Parameter> params, Object[] args);

	/** "/" + subId gives version 0, "/" + subId + "_uN" gives N, anything else -1. */
	private int versionOf(String address) {
		String base = "/" + subId;
		if (address.equals(base)) {
			return 0;
		}
		// With subId "m", "/m_u12" gives 12, while "/m_u" and "/m_ux" give -1 because parseInt
		// throws. "/m_u-1" also gives -1, which finds no map unless one was put under -1.
		if (address.startsWith(base + "_u")) {
			try {
				return Integer.parseInt(address.substring(base.length() + 2));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
}
