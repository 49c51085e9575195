package subscription;

import app.mixer.Parameter;

import osc.subscription.Subscription;

import android.os.SystemClock;

import java.util.LinkedHashMap;

/**
 * Simple wrapper class to store the subscription objects along with a timeout timestamp for each
 * subscription.  This timestamp is updated each time data returned for the subscription is received.
 *
 *
 * NOTE: subscription versions go from 1-9; version 0 represents a shared instance of the
 * subscription value.  To prevent confusion, other functions should always refer to the same
 * subscription value or prefix it with "versioned" or similar.
 *
 */
public class SubscriptionEntry
{
    /** OSC subscription for data requests and automatic updates */
    private final Subscription subscription;

    private int subVersion = 0;

    /** The most recent message time */
    private volatile long lastUpdateTime;

    /** The most recent renewal time; tracked in addition to the times of data messages */
    private long lastRequestTime;

    /** Constructor; builds the subscription message */
    public SubscriptionEntry (Subscription subscription, int subVersion)
    {
        if (subscription == null)
            throw new IllegalArgumentException("osc substription must not be null");
        if (subVersion < 0 || subVersion > 9)
            throw new IllegalArgumentException("subUpdateVersion must be between 0 and 9");

        this.subscription = subscription;
        this.subVersion = subVersion;
        // The message is built under the versioned name and the parameters stored as version 0
        // are carried over to the given version.
        if (subscription.supportsUpdate())
            refresh(0);
    }

    /** Rebuilds the subscription message under the versioned name and carries the parameters of
     * the previous version over to the current one */
    private void refresh(int prevSubVersion)
    {
        final String subFullPath = getSubscriptionName();
        getSubscription().buildMessage(subFullPath);
        getSubscription().getListener().setVersionedPath(subFullPath);

        final LinkedHashMap<String, Parameter> prevParams;
        // A pending update rebuilds the parameters from the subscription and clears the flag.
        // Otherwise the parameters stored under the previous version are copied to the current
        // one.
        if (getSubscription().isUpdatePending()) {
            prevParams = getSubscription().createParams();
            getSubscription().clearUpdatePending();
        } else {
            prevParams = getSubscription().getListener().getVersionParams(prevSubVersion);
        }
        getSubscription().getListener().putVersionParams(prevParams, subVersion);
    }

    public String getSubscriptionName() {
        // Version 0 yields the bare id. For id "mix" at version 3 the name is "mix_u3".
        return (subVersion == 0) ? subscription.getSubId() : subscription.getSubId() + "_u" + subVersion;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public int nextVersion() {
        final int prevSubVersion = subVersion;

        // Only direct-cross subscriptions advance. Version 9 wraps to 1, so a cycled version never
        // returns to the shared version 0. Other subscriptions keep their version but are still
        // rebuilt.
        if (getSubscription().isDirectCross()) {
            subVersion += 1;
            if (subVersion > 9)
                subVersion = 1;
        }
        if (getSubscription().supportsUpdate())
            refresh(prevSubVersion);
        return subVersion;
    }

    /** Updates the latest request time stamp (used for timeout monitoring) */
    public void markRequestTime() {
        lastRequestTime = SystemClock.uptimeMillis();
    }

    /** Updates the latest received response time stamp (used for timeout monitoring) */
    public void markUpdateTime() {
        lastUpdateTime = SystemClock.uptimeMillis();
    }

    /** Returns the elapsed time (in ms) between the current time and the last request attempt */
    public long getTimeSinceRequest() {
        // Before the first mark the stamp is 0, so the result equals the whole uptime. Callers
        // mark both stamps when they send.
        return SystemClock.uptimeMillis() - lastRequestTime;
    }

    /** Returns the elapsed time (in ms) between the current time and the last received update */
    public long getTimeSinceUpdate() {
        return SystemClock.uptimeMillis() - lastUpdateTime;
    }

} /* end class SubscriptionEntry */
