package app.subscription;

import android.util.SparseArray;

import app.mixer.Parameter;
import app.ui.anchor.AnchorRegistry;
import app.wifi.stub.ConsoleLinkException;
import osc.subscription.Subscription;
import subscription.SubscriptionListener;
import subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Abstract local subscription manager. 
 * Creates and updates local subscriptions and caches their argument maps.
 */
public abstract class LocalSubscriptionManager extends AnchorRegistry implements LocalSubscriber {
	
	// ----------------------------------------
	// members
	// ----------------------------------------
	
	private final SparseArray<List<Object>> argumentCache;
	
	
	// ----------------------------------------
	// constructors
	// ----------------------------------------
	
	public LocalSubscriptionManager() {
		super();
		this.argumentCache = new SparseArray<>();
	}

	
	// ----------------------------------------
	// abstract methods to be implemented downward
	// ----------------------------------------
	
	protected abstract Subscription instantiateLocalSubscription(
			Anchor anchor, 
			SubscriptionListener owner,
			String callerName,
			boolean active, 
			List<Object> userArgs, 
			LinkedHashMap<String, Parameter> argMap, 
			int priority);
	
	
	// ----------------------------------------
	// methods
	// ----------------------------------------
	
	private List<Object> appendArgumentMap(List<Object> userArgs, 
			LinkedHashMap<String, Parameter> map) {
		// Returns a new list with the map as the last element. For example, [a, b] gives [a, b,
		// map]. The input list is not modified.
		List<Object> args = new ArrayList<>();
		args.addAll(userArgs);
		args.add(map);
		return args;
	}
	
	
	/**
	 * Returns the cached argument map of the given anchor, if it was cached
	 * for the same user args.
	 * @param anchorId The anchor identifier.
	 * @param userArgs The user args the map must have been cached with.
	 * @return the cached map or null.
	 */
	private LinkedHashMap<String, Parameter> findCachedArgumentMap(
			int anchorId, 
			List<Object> userArgs) {
		List<Object> entry = this.argumentCache.get(anchorId);
		// A matching entry holds the user args plus one trailing map. For example, 2 user args
		// need an entry of size 3.
		if (entry != null && entry.size() == userArgs.size() + 1) {
			// check user args same
			for (int i = 0; i < userArgs.size(); ++i) {
				// Element-wise equals on the new args, so a null user arg throws
				// NullPointerException.
				if (!userArgs.get(i).equals(entry.get(i))) {
					return null;
				}
			}
		
			Object map = entry.get(entry.size() - 1);
			// The instanceof check guards the cast. Its generic types are unchecked.
			if (map instanceof LinkedHashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Parameter> casted = (LinkedHashMap<String, Parameter>) map;
				return casted;
			}
		}
		return null;
	}

	
	/**
	 * Creates or updates the local sub, registers it at its owner, and caches its argument map. If
	 * no sub results, the passed cached sub is released.
	 */
	@Override
	public final Subscription dispatch(final Subscription cached, final int anchorId, final SubscriptionListener owner_ctx, 
			final String callerName, final Boolean active, final int priority, final Object... userArgs)
			throws ConsoleLinkException {
		
		// try to obtain/update the subscription
		Subscription sub = resolveLocalSubscription(cached, anchorId, owner_ctx, callerName, active, 
				priority, userArgs);

		// A local sub's owner must be a SubscriptionManager.
		if (sub != null) {
			// have a valid local sub instance: try to register it
			int idx = ((SubscriptionManager)sub.getListener().getOwner())
					.subscribe(sub);
			// A negative index means registration failed, so nothing is cached. The index selects
			// the listener's argument map.
			if (idx > -1) {
				// Cache the argument map for faster instantiation of the next sub with the same args
				Anchor anchor = findAnchor(sub.getName());
				List<Object> userArgsList = new ArrayList<>();
				userArgsList.addAll(sub.getUserArgs());
				userArgsList.add(sub.getListener().getVersionParams(idx));
				this.argumentCache.put(anchor.getAnchorId(), userArgsList);
			}
		}
		else {
			// no valid sub: release the cached one
			if (cached != null) {
				// Unlike the cross path, the sub's owner is not null-checked. A released local sub
				// must have one.
				if (owner_ctx != null) {
					// release at the given owner
					((SubscriptionManager)owner_ctx).takeSubscription(cached.getSubId());
				}
				else {
					// release at the owner of the sub
					((SubscriptionManager)cached.getListener().getOwner())
						.takeSubscription(cached.getSubId());
				}
			}
			sub = null;
		}
		return sub;
	}
	
	
	/**
	 * Creates and returns a new instance of a local subscription.
	 * @param identifier
	 * @param owner_ctx
	 * @param callerName
	 * @param active
	 * @param priority
	 * @param args
	 * @return the new subscription or null in case the built up arguments are empty.
	 */
	@SuppressWarnings("unchecked")
	public final Subscription createLocalSubscription(final int identifier, 
			final SubscriptionListener owner_ctx, 
			final String callerName, 
			final Boolean active, 
			final int priority, 
			final Object... args) {
		
		// check correctness of the given arguments or resolve suggestions from anchor
		Anchor anchor = super.requireAnchor(identifier);
	
		// checks
		if (callerName == null) {
			// Local subs require a caller name. It is checked before any argument building.
			String msg = "Local subscription '" + anchor.getName()
					+ "' must specify valid requestersShortName";
			throw new IllegalArgumentException(msg);
		}
		
		// A negative priority uses the anchor's index, and null active uses the anchor's enabled
		// flag.
		int sub_prio = priority < 0 ? anchor.getIndex() : priority;
		boolean anchorActiveFlag = anchor.isEnabled();
		boolean activate = active != null ? active : anchorActiveFlag;
		
		// client-code defined args build up method
		List<Object> userArgs = dispatch(anchor, args);
		// Empty arguments return null before the argument cache is read.
		if (userArgs == null || userArgs.size() < 1) {
			return null;
		}

		
		// look whether the caller was called with the same args as previously
		// use cached map in that case
		LinkedHashMap<String, Parameter> cachedMap = findCachedArgumentMap(anchor.getAnchorId(), userArgs);
		
		// instantiate the sub-instance in downstanding code
		Subscription sub = instantiateLocalSubscription(anchor, owner_ctx, callerName, activate, 
				userArgs, cachedMap, sub_prio);
		// A null from instantiateLocalSubscription is an error, not an empty-arguments case.
		if (sub == null) {
			throw new IllegalStateException("instatiation of subscription '" + anchor.getName()
						+ "' faild unexpectedly");
		}
		
		// The subclass must return a local sub here.
		if (sub.isCross()) {
			String msg = "instantiated subscription '" 
					+ sub.getName() 
					+ "' is a cross subscription, which is not valid to create here";
			throw new IllegalStateException(msg);
		}
		
		// get the argument map reference and maybe cache it
		LinkedHashMap<String, Parameter> argMap = sub.getListener().getVersionParams(0);
		// The map from listener index 0 is cached only on a cache miss, so a reused map is not
		// stored twice.
		if (cachedMap == null && argMap != null) {
			// Cache the argument map for faster instantiation of the next sub with the same args
			this.argumentCache.put(anchor.getAnchorId(), appendArgumentMap(userArgs, argMap));
		}		
		
		return sub;
	}
	
	/**
	 * Pass a cached, previously created instance of a subscription in order to update it,
	 * or null to create a new subscription.
	 * @param sub
	 * @return the updated or created subscription, or null.
	 */
	public final Subscription resolveLocalSubscription(final Subscription sub, final int identifier, 
			final SubscriptionListener owner_ctx, 
			final String callerName, 
			final Boolean active, 
			final int priority, 
			final Object... args) {

		Subscription cachedSub;
		if (sub != null) {
			if (sub.isCross()) {
				String msg = "Given subscription '" + sub.getSubId()
						+ "' is not a local sub and therefore is invalid as an argument "
						+ "for this method";
				throw new IllegalArgumentException(msg);
			}
			else {	
				// The sub's owner must be non-null and equal to owner_ctx. Any mismatch is
				// rejected rather than resolved by creating a new sub.
				if (sub.getListener().getOwner().equals(owner_ctx)) {
					cachedSub = updateLocalSubscription(
							sub, 
							active, 
							priority, 
							args);
				}
				else {
					String msg = "Something strange on getting local sub from factory: "
							+ "The given sub instance does not match with the other given arguments!"
							+ " Decide wether to update the sub instance or to create a new one, but"
							+ " use the dedicated method for it, because it cannot be decided automatically"
							+ " here. Missmatch: consSubController";
					throw new IllegalArgumentException(msg);
				}
			}
		}
		else {
			// create a sub
			cachedSub = createLocalSubscription(identifier, owner_ctx, callerName, 
							active, priority, args);
		}

		return cachedSub;
	}
	
	
	/**
	 * Updates the given cached subscription with the given arguments.
	 * @param sub The subscription to be updated.
	 * @param active Set to null if you don't want to donate a recent flag state.
	 * @param priority
	 * @param args The list with user args as recently valid.
	 * @return returns reference to the updated instance or null in case
	 * the built up arguments are empty.
	 */
	public final Subscription updateLocalSubscription(final Subscription sub,
			final Boolean active, 
			final int priority, 
			final Object... args) {
		// Null is rejected. resolveLocalSubscription is the entry point that creates when no sub
		// exists.
		if (sub == null) {
			String msg = "Given sub instance is null and cannot be updated. Use "
					+ "'getLocalSubscription()' method in case you cannot be shure that the "
					+ "sub was already created previously.";
			throw new IllegalArgumentException(msg);
		}
		
		if (sub.isCross()) {
			String msg = "Given subscription '" + sub.getSubId()
					+ "' is not a local sub and therefore cannot be updated with this method";
			throw new IllegalArgumentException(msg);
		}
		
		Anchor anchor = this.findAnchor(sub.getName());
		
		// client-code defined args build up method
		List<Object> userArgs = this.dispatch(anchor, args);
		// On empty arguments the sub is left unchanged and is not released here. The caller
		// releases it.
		if (userArgs == null || userArgs.size() < 1) {
			return null;
		}
		
		sub.update(userArgs, active, priority);
		
		return sub;
	}

}
