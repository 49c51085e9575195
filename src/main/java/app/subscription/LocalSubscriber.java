/*
 * Declares local-subscription dispatch, which takes the caller's cached subscription and returns
 * the one the caller should keep next.
 */
package app.subscription;

import app.ui.anchor.AnchorHost;
import app.wifi.stub.ConsoleLinkException;
import osc.subscription.Subscription;
import subscription.SubscriptionListener;

/**
 * Interface for dispatching local subscriptions.
 */
public interface LocalSubscriber extends AnchorHost {
	
	/**
	 * A null result means the cached subscription was released.
	 */
	public Subscription dispatch(Subscription cached, int anchorId, SubscriptionListener owner, String callerName, Boolean activate,
			int priority, Object... args) throws ConsoleLinkException;
}
