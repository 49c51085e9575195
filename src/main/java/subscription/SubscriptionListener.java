/*
 * Declares two callbacks: one takes a subscription name, the other a list of received widget
 * controller pages.
 */
package subscription;

import java.util.List;

import choice.WidgetController;

public interface SubscriptionListener
{
    public abstract void onSubscriptionChanged(String subscriptionName);
    public abstract void onDataReceived(List<WidgetController> pages);
}
