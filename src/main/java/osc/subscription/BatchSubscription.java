/*
 * Batch subscription that expands every parameter address over an inclusive index range by putting
 * a backend-supplied prefix in front of it for each index. The constructor passes everything to
 * init, which parses the arguments before the shared creation path calls createParams. Parameter
 * lookup and address prefixes both come from the backend reached through AppComponents.
 */
package osc.subscription;

import appcore.AppComponents;
import app.binding.RangePatternMatcher.MatchOutcome;
import subscription.SubscriptionListener;
import listener.BatchListener;
import app.mixer.Parameter;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Batch subscription whose parameter addresses are prefixed per index.
 * <ul>
 * <li>position 0-(n-3): parameter addresses: Addresses of the parameters to subscribe</li>
 * <li>position n-2 and n-1: Indizes to subscribe (two)</li>
 * </ul>
 */
public final class BatchSubscription extends ExpandingSubscription
{
    public BatchSubscription
    (
        String name,
        boolean active,
        List<Object> userArgs,
        LinkedHashMap<String, Parameter> params,
        int priority,
        SubscriptionListener listener,
        String conName
    )
    {
        this.init(SubscriptionType.BATCH_SUBSCRIPTION, name, active, userArgs, params, priority, new BatchListener(listener, SubscriptionType.BATCH_SUBSCRIPTION), conName);
    }

    @Override
    protected String buildAddress(String address, int index)
    {
        // Negative indexes, such as the -1 sentinel, leave the address without a prefix.
        if(index < 0)
            return address;

        return AppComponents.getInstance().getBackend().indexPrefix(index) + address;
    }

    @Override
    public final MatchOutcome query(String address, int startIndex, int endIndex, boolean useWildcard)
    {
        return AppComponents.getInstance().getBackend().matchIfApplicable(address, startIndex, endIndex, useWildcard);
    }

    @Override
    protected int countParams()
    {
        // One entry per address per index: 3 addresses over 0..3 give 3 * 4 = 12.
        return this.addresses.size() * (this.endIndex - this.startIndex + 1);
    }
}
