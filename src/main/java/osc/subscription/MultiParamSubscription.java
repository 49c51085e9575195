/*
 * Shared base for subscriptions that derive parameter addresses and an index range from their user
 * arguments. Subclasses supply the parsing, address building and counting, and this class decides
 * when parsing happens.
 */
package osc.subscription;

import listener.SubscriptionListener;
import app.mixer.Parameter;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base class of subscriptions whose user arguments are parsed into parameter
 * addresses and an index range. The arguments are parsed on creation and on every update.
 */
public abstract class MultiParamSubscription extends Subscription
{
    /**
     * Holds the parsed address Strings, which is why subclasses cast its elements.
     */
    protected List<Object> addresses;

    protected int startIndex;
    protected int endIndex;

    @Override
    protected void init
    (
        SubscriptionType type,
        String name, boolean active,
        List<Object> userArgs,
        LinkedHashMap<String, Parameter> params,
        int priority,
        SubscriptionListener listener,
        String conName
    )
    {
        // Parsing comes first because super.init calls createParams, which reads addresses and the
        // indexes.
        this.parseArgs(userArgs);

        super.init(type, name, active, userArgs, params, priority, listener, conName);
    }

    /**
     * Builds the effective OSC address using the index, returning the address
     * unchanged if index < 0
     *
     * @param address
     * @param index
     */
    protected abstract String buildAddress(String address, int index);

    /**
     * Returns the number of parameters that needs to be created based
     * on the range from startIndex to endIndex and the number of parameter addresses
     */
    protected abstract int countParams();

    @Override
    public final void update(List<Object> newSubArgs, Boolean newActive, int newPrio)
    {
        // The base update checks the priority, stores changed arguments and applies the activity;
        // the arguments are then parsed again whenever they are non-null, even when they equal the
        // old ones.
        super.update(newSubArgs, newActive, newPrio);

        if (newSubArgs != null)
            this.parseArgs(newSubArgs);
    }

    protected abstract void parseArgs(List<Object> subArgs);
}
