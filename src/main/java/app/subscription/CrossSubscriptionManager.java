package app.subscription;

import android.util.SparseArray;

import app.ui.anchor.AnchorRegistry;
import app.wifi.stub.ConsoleLinkException;
import osc.subscription.Subscription;
import subscription.SubscriptionListener;
import subscription.SubscriptionManager;

import java.util.List;

/**
 * Abstract cross subscription manager. Creates, updates and caches
 * cross subscriptions by their anchor id.
 */
public abstract class CrossSubscriptionManager extends AnchorRegistry implements CrossSubscriber {
	
	// ----------------------------------------
	// members
	// ----------------------------------------
	
	private final SparseArray<Subscription> subscriptions;
	
	
	// ----------------------------------------
	// constructors
	// ----------------------------------------
	
	public CrossSubscriptionManager() {
		super();
		this.subscriptions = new SparseArray<>();
	}
	
	
	// ----------------------------------------
	// abstract methods to be implemented downward
	// ----------------------------------------
	
	protected abstract Subscription instantiateSubscription(Anchor anchor, SubscriptionListener owner, boolean active, 
			  List<Object> userArgs, int priority);
	

	// ----------------------------------------
	// methods
	// ----------------------------------------
	
	/**
	 * Obtains or updates the cross subscription of the given anchor and subscribes it
	 * at its owner. If no subscription could be obtained, a previously cached one
	 * is released at its owner.
	 * @param anchorId The identifier of the subscription. This must be an anchor identifier, 
	 * already registered in this object.
	 * @param owner_ctx The owner context of the sub, dispatching it to this object.
	 * @param active Optional override value for the anchors default enable flag.
	 * Set to null to use the anchors default.
	 * @param priority optional priority appended to this subscription. Set to -1 to use the anchors index.
	 * @param userArgs The user arguments used to build up the subscription.
	 * @throws ConsoleLinkException 
	 */
	@Override
	public final void dispatch(final int anchorId, final SubscriptionListener owner_ctx, 
			final Boolean active, final int priority, final Object... userArgs) 
			throws ConsoleLinkException {
		
		// try to obtain/update the subscription
		Subscription sub = getOrCreateSubscription(anchorId, owner_ctx, active, 
				priority, userArgs);
		
		// Null means the built-up arguments were empty. Any sub cached for this anchor is then
		// released, but it stays in the cache.
		if (sub == null) {
			// release the cached subscription of that anchor
			Anchor anchor = requireAnchor(anchorId);
			sub = subscriptions.get(anchor.getAnchorId());
			
			if (sub != null) {
				// Owners are cast to SubscriptionManager here, so any owner passed in must be one,
				// or this throws ClassCastException.
				if (owner_ctx != null) {
					// release at the given owner
					((SubscriptionManager)owner_ctx).takeSubscription(sub.getSubId());
				}
				else if (sub.getListener().getOwner() != null) {
					// release at the owner of the sub
					((SubscriptionManager)sub.getListener().getOwner())
						.takeSubscription(sub.getSubId());
				}
			}			
		}
		else { 
			// subscribe cross sub
			if (sub.getListener().getOwner() != null) {
				((SubscriptionManager)sub.getListener().getOwner()).subscribe(sub);
			}
		}
	}
	
	
	/**
	 * Creates a new cross subscription.
	 *
	 * @param identifier The identifier of the subscription as you have registered it previously.
	 * @param owner_ctx The owner of the sub.
	 * @param active Optional override value for the anchors default enable flag.
	 * Set to null to use the anchors default.
	 * @param priority optional priority appended to this subscription. Set to -1 to use the anchors index.
	 * @param args The arguments as should be used to issue the sub.
	 * @return returns the created subscription or null in case the built up arguments are empty.
	 */
	
	public final Subscription createSubscription(final int identifier, final SubscriptionListener owner_ctx, 
			final Boolean active, final int priority, final Object... args) {
		
		// check correctness of the given arguments or resolve suggestions from anchor
		Anchor anchor = requireAnchor(identifier);
		
		// A negative priority falls back to the anchor's index. For example, priority -1 with
		// anchor index 3 gives 3.
		int sub_prio = priority < 0 ? anchor.getIndex() : priority;
		boolean anchorActiveFlag = anchor.isEnabled();
		// Null active means the anchor's own enabled flag is used.
		boolean activate = active != null ? active : anchorActiveFlag;
		

		// execute custom client-code defined args build up method
		List<Object> userArgs = dispatch(anchor, args);
		// Null or empty built-up arguments yield null, and nothing is instantiated or cached.
		if (userArgs == null || userArgs.size() < 1) {
			return null;
		}
		
		Subscription sub = instantiateSubscription(anchor, owner_ctx, activate, userArgs, 
				sub_prio);
		if (sub != null) {
			// Keyed by anchor id, so a later create for the same anchor replaces this entry.
			subscriptions.put(anchor.getAnchorId(), sub);
			return sub;
		}
		else {
			String msg = "instantiation of subscription '" + anchor.getName()
						+ "' faild unexpectedly";
			// A null from instantiateSubscription is an error, unlike empty arguments, which
			// return null.
			throw new IllegalStateException(msg);
		}

	}

	/**
	 * Returns the cached cross subscription updated with the given arguments,
	 * or creates it if not cached yet.
	 * 
	 * @param identifier The identifier of the subscription as you have registered it previously.
	 * @param owner_ctx The owner of the sub.
	 * @param active Optional override value for the anchors default enable flag.
	 * @param priority optional priority appended to this subscription. Set to -1 to skip changing the priority.
	 * @param args The arguments as should be used to issue the sub.
	 * @return returns reference to the previously created or newly created sub, or null.
 	 * @throws ConsoleLinkException 
	 */
	public final Subscription getOrCreateSubscription(
			final int identifier, 
			final SubscriptionListener owner_ctx, 
			final Boolean active, 
			final int priority, 
			final Object... args) throws ConsoleLinkException {
		
		
		// check correctness of the given arguments or resolve suggestions from anchor
		Anchor anchor = requireAnchor(identifier);
	
		// try load cached sub instance and update userargs, or create it, if not existing yet
		Subscription cached = subscriptions.get(anchor.getAnchorId());
		Subscription sub;
		// On a cache miss the sub is created and cached. Null here comes from empty built-up
		// arguments.
		if (cached == null) {
			sub = createSubscription(anchor.getAnchorId(), owner_ctx, active, priority, args);
			if (sub == null) {
				return null;
			}
		}
		else {
			// The anchor is resolved from the cached sub's name, not from the given identifier.
			sub = updateSubscription(cached, findAnchor(cached.getName())
					.getAnchorId(), 
				owner_ctx, active, priority, args);
		}

		return sub;
	}
	
	
	/**
	 * Updates and returns an existing subscription instance. Throws an exception, in
	 * case the instance is a local sub. You can only use this method on cross 
	 * subscriptions.
	 * @param sub The subscription to be updated. If null, the cached sub of the
	 * given identifier is used.
	 * @param identifier The anchor identifier used in case sub is null.
	 * @param owner_ctx The new owner of the sub, or null to keep the owner.
	 * @param active Set to null if you don't want to donate a recent flag state.
	 * @param priority
	 * @param args The list with user args as recently valid.
	 * @return returns reference to the updated instance or null in case no sub
	 * is available or the built up arguments are empty.
	 * @throws ConsoleLinkException 
	 */
	public final Subscription updateSubscription(
			Subscription sub, 
			final int identifier, 
			final SubscriptionListener owner_ctx, 
			final Boolean active, 
			final int priority, 
			final Object... args) throws ConsoleLinkException {
		
		Anchor anchor;
		// Without a sub the cache is consulted. With no cached entry there is nothing to update.
		if (sub == null) {
			// check if subscription is cached and if so, update it
			anchor = requireAnchor(identifier);
			sub = this.subscriptions.get(anchor.getAnchorId());
			if (sub == null) {
				return null;
			}
		}
		else {
			// A sub passed in directly must be a cross sub. Cached ones are not rechecked.
			if (!sub.isCross()) {
				String msg = "Given sub instance is not a cross subscription and therefore"
						+ " cannot be updated with this method";
				throw new IllegalArgumentException(msg);
			}
		}
		
		// 'change' owner of the sub
		if (owner_ctx != null) {
			// The owner is replaced before arguments are built, so the change stays even when the
			// method then returns null.
			sub.getListener().setOwner(owner_ctx);
		}
		
		// client-code defined args build up method
		anchor = findAnchor(sub.getName());
		List<Object> userArgs = this.dispatch(anchor, args);
		if (userArgs == null || userArgs.size() < 1) {
			// On empty arguments the sub is released only when an owner was given. Otherwise it
			// remains subscribed.
			if (owner_ctx != null) {
				// release the sub at the given owner
				((SubscriptionManager)owner_ctx).takeSubscription(sub.getSubId());
			}
			return null;
		}
		
		// Null active and a negative priority are passed to update unchanged. How they are read is
		// up to Subscription.
		sub.update(userArgs, active, priority);
		// Re-stored under the anchor resolved by the sub's name.
		this.subscriptions.put(anchor.getAnchorId(), sub);
		
		
		return sub;
	}

}
