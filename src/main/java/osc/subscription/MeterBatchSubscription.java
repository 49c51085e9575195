/*
 * Meter batch subscription whose first user argument is a meter id and whose remaining integer
 * arguments are passed to the backend, which builds the whole parameter map. Index ranges play no
 * part here: parseArgs fixes both indexes at -1, and parameter creation ignores them.
 */
package osc.subscription;

import appcore.AppComponents;
import subscription.SubscriptionListener;
import listener.MeterListener;
import app.mixer.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MeterBatchSubscription extends IndexedSubscription
{
    /**
     * Integer arguments following the meter id, passed on when the
     * meter parameters are created.
     */
    private final List<Object> meterArgs = new ArrayList<>();

    public MeterBatchSubscription(String name, boolean active, List<Object> userArgs, LinkedHashMap<String, Parameter> params, int priority, SubscriptionListener listener, String conName)
    {
        if(userArgs == null)
            throw new IllegalArgumentException("MeterBatchSubscription subArgs list must at least contain the sub id");

        // Pads the caller's list in place with -1 until it holds three elements, so the meter id
        // is followed by at least two integers; parseArgs accepts these because they are Integers.
        while(userArgs.size() < 3)
            userArgs.add(-1);

        this.init(SubscriptionType.METER_BATCH_SUBSCRIPTION, name, active, userArgs, params, priority, new MeterListener(listener, SubscriptionType.METER_BATCH_SUBSCRIPTION), conName);
    }



    @Override
    public final LinkedHashMap<String, Parameter> createParams()
    {
        // Only the first address, the meter id, is used; the backend builds every meter parameter
        // from it together with meterArgs.
        return AppComponents.getInstance().getBackend().buildFormats((String)this.addresses.get(0), this.meterArgs);
    }

    /**
     * Parses a lot of stuff from the sub Args:
     * <ul>
     * <li>position 0: meter id</li>
     * <li>position 1..n: optional meter properties</li>
     * </ul>
     *
     * @param subArgs
     */
    @Override
    protected final void parseArgs(List<Object> subArgs)
    {
        //this functionality does not depend on indizes
        this.startIndex = -1;
        this.endIndex = -1;

        this.addresses = new ArrayList<>();
        // Cleared because parseArgs runs again on every update that brings new arguments.
        this.meterArgs.clear();

        for(int i = 0; i < subArgs.size (); i++)
        {
            if(i == 0)
            {
                if(subArgs.get(i) instanceof String)
                    this.addresses.add(subArgs.get(i));
                else
                    throw new IllegalArgumentException("First arguments of meter batch subscription '" + this.getSubId()
                        + "' need to be of type string, containing the meter id that represents the meter command");
            }
            else
            {
                if(subArgs.get(i) instanceof Integer)
                    this.meterArgs.add(subArgs.get(i));
                else
                    throw new IllegalArgumentException("Additional arguments of meter subscription '" + this.getSubId()
                        + "' need to be of type integer");
            }
        }
    }

    @Override
    protected String buildAddress(String address, int index)
    {
        throw new AbstractMethodError();
    }

    @Override
    protected int countParams()
    {
        throw new AbstractMethodError();
    }
}
