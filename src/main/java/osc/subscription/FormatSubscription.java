/*
 * Expands addresses by replacing whole path segments that contain "*" with the zero padded index,
 * so only wildcard addresses change from one index to the next. Definitions are looked up with the
 * backend's range matcher, and the count treats each plain address as a single parameter.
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
 * Subscription that can hold multiple parameters at a time.
 * Wildcard parts ("*") of the parameter addresses are replaced by the zero padded index.
 * <ul>
 * <li>position 0-(n-3): parameter addresses: Addresses of the parameters to subscribe</li>
 * <li>position n-2 and n-1: Indizes to subscribe (two)</li>
 * </ul>
 */
public final class FormatSubscription extends ExpandingSubscription
{
    public FormatSubscription(String name, boolean active, List<Object> userArgs, LinkedHashMap<String, Parameter> params, int priority, SubscriptionListener listener, String conName)
    {
        this.init(SubscriptionType.FORMAT_SUBSCRIPTION, name, active, userArgs, params, priority, new BatchListener(listener, SubscriptionType.FORMAT_SUBSCRIPTION), conName);
    }

    @Override
    protected String buildAddress(String address, int index)
    {
        if(index < 0)
            return address;

        // Rebuilds the path one segment at a time; empty segments from leading, doubled or
        // trailing slashes are dropped, and each kept segment gets a leading "/".
        String result = "";
        String[] parts = address.split("/");
        for(String part : parts)
        {
            if(part.length() == 0)
                continue;
            if(part.contains("*"))
            {
                int requiredTxtLenght = part.length();
                String subst = index + "";
                if(subst.length() > requiredTxtLenght)
                {
                    result += "/" + part;
                    continue;
                }
                while(requiredTxtLenght > subst.length())
                    subst = "0" + subst;
                part = subst;
            }

            result += "/" + part;
        }
        return result;
    }

    @Override
    public final MatchOutcome query(String address, int startIndex, int endIndex, boolean useWildcard)
    {
        return AppComponents.getInstance().getBackend().matchRange(address, startIndex, endIndex, useWildcard);
    }

    @Override
    protected int countParams()
    {
        //count wildcard expressions and other expressions group them by those
        int dynIdExpCount = 0;
        int singleIdExpCount = 0;
        for(String address : (List<String>) (List<?>) this.addresses)
        {
            // A "*" anywhere in the address counts it as dependent on the index.
            if(address.contains("*"))
                dynIdExpCount++;
            else
                singleIdExpCount++;
        }

        // Example: two wildcard addresses and one plain address over 1..8 give 2 * 8 + 1 = 17.
        return dynIdExpCount * (this.endIndex - this.startIndex + 1) + singleIdExpCount;
    }
}
