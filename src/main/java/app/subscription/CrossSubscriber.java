/*
 * Declares cross-subscription dispatch, keyed by an anchor id that this host has registered.
 */
package app.subscription;

import app.ui.anchor.AnchorHost;
import app.wifi.stub.ConsoleLinkException;
import subscription.SubscriptionListener;

/**
 * Interface for dispatching cross subscriptions.
 */
public interface CrossSubscriber extends AnchorHost {
	
	/**
	 * When the subscription is first created, CrossSubscriptionManager treats a null active as the
	 * anchor default and a negative priority as the anchor index.
	 */
	public void dispatch(int anchorId, SubscriptionListener owner, Boolean active, int priority, Object... args) throws ConsoleLinkException;

}
