/*
 * Holds the state shared by all subscriptions: type, sub id, user arguments, the outgoing OSC
 * creation message, activity, priority with eco mode, and the changed and pending flags. init
 * checks its inputs, derives the sub id and message, registers the listener and supplies the first
 * parameters, creating them through the subclass's createParams when none are given. update later
 * replaces arguments, activity and priority and sets changed or updatePending; callers read these
 * flags and reset them through resetChanged and clearUpdatePending.
 */
package osc.subscription;

import listener.SubscriptionListener;
import app.mixer.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import osc.OscMessage;
import osc.OscPacket;

/**
 * Abstract class to represent a subscription. It handles initialization and supports updates.
 *
 */
public abstract class Subscription
{
    /**
     * This enum declares the available types of subscriptions, containing the OSC path
     * for subscription creation, the OSC command (null for meter subscriptions),
     * if it is a batch subscription and if eco mode is allowed for it
     */
    public enum SubscriptionType
    {
        SINGLE_PARAMETER_SUBSCRIPTION("/subscribe", "ssub", false, true),
        BATCH_SUBSCRIPTION("/batchsubscribe", "bsub", true, true),
        FORMAT_SUBSCRIPTION("/formatsubscribe", "fsub", true, true),
        METER_SUBSCRIPTION("/meters", null, false, false),
        METER_BATCH_SUBSCRIPTION("/batchsubscribe", "msub", true, false);

        private final String path;
        private final String command;
        private final boolean batch;
        private final boolean ecoAllowed;

        /**
         * The third argument is stored as batch and read by isBatch; BATCH, FORMAT and METER_BATCH
         * are the batch types.
         */
        SubscriptionType(String path, String command, boolean supportsUpdate, boolean ecoAllowed)
        {
            this.path = path;
            this.command = command;
            this.batch = supportsUpdate;
            this.ecoAllowed = ecoAllowed;
        }

        /**
         * Only METER_SUBSCRIPTION has a null command.
         */
        public boolean isMeter() {return command == null;}

        /**
         * The address part of the subscription type, for example "/subscribe"
         */
        public String getPath() {return this.path;}

        /**
         * The batch command part of the subscription type, for example "bsub"
         */
        public String getCommand() {return this.command;}

        /**
         * Indicates if this subscription type is a batch subscription
         */
        public boolean isBatch() {return this.batch;}


    }
    /**
     * The subscription type related to this subscription.
     */
    private SubscriptionType type;
    /**
     * Name of this subscription
     */
    private String name;
    /**
     * Built by buildSubId, for example "bsub_main_mixer", or just the name for meter
     * subscriptions.
     */
    protected String subId;
    /**
     * arguments to be used for subscription and updates
     */
    private Collection<Object> userArgs;

    /**
     * Holds the OSC message that will be send to create the subscription.
     */
    private volatile OscPacket message;

    private boolean active;
    private int priority;
    private boolean ecoMode;
    /**
     * Represents the listener that is registered for this subscription and receives its parameters.
     */
    private SubscriptionListener listener;
    /**
     * Indicate if no connection name was given, so the sub id contains "cross" instead.
     */
    private boolean cross = false;

    /**
     * flag indicating that the update (or creation) of the subscription
     * is pending (request initiated).
     */
    protected boolean updatePending = true;
    //flags for modification detection:
    private boolean changed = false;
    /**
     * Set once the subscription has been sent again while reconnecting.
     */
    private boolean resent = false;

    protected void init(
        SubscriptionType type,
        String name,
        boolean active,
        List<Object> userArgs,
        LinkedHashMap<String, Parameter> params,
        int priority,
        SubscriptionListener listener,
        String crossName)
    {
        if(type == null)
            throw new IllegalArgumentException("sub init of '" + name + "': subscription type must not be null");

        if(name == null || name.length() < 1)
            throw new IllegalArgumentException("sub init of '" + type.getCommand() + "': name must not be null or empty");

        if(userArgs == null)
            throw new IllegalArgumentException("sub init of '" + name + "': userDataArguments must be a valid list, which could be empty");

        // Accepted priorities are 1..100 inclusive; the error text treats 1 as the highest
        // priority.
        if(priority < 1 || priority > 100)
            throw new IllegalArgumentException("sub init of '" + name
                + "': priority: '" + priority + "' need to be at least 1 (highest prio) or higher values, indicating lower priorities, " +
                "but as a maximum ECO_MODE_PRIORITY_OFFSET is allowed (only for eco mode)");

        if(listener == null)
            throw new IllegalArgumentException("sub init of '" + name
                + "': a listener that can be registered for this subscription must be specified");

        // The type must be set before setActive, which reads ecoAllowed, and before buildSubId,
        // which reads the command.
        this.type = type;
        // Forced so the flags are set even when active equals the false default; the priority
        // reapplied inside is still 0 at this point and is ignored, and the real one follows below
        // once ecoMode is known.
        this.setActive(active, true);

        this.subId = this.buildSubId(crossName, name);
        this.userArgs = userArgs;
        this.setPriority(priority);
        this.name = name;
        // Needs subId, userArgs and priority to be set first, because the message carries all
        // three.
        this.buildMessage(this.subId);

        String formatQuery;
        // Single parameter subscriptions register under their first user argument, and an empty
        // list makes next() throw NoSuchElementException; all other types register under the sub
        // id.
        if(!type.isBatch() && !type.isMeter())
        {
            //single subscription uses the first user arg as sub address to query params
            formatQuery = (String) userArgs.iterator().next();
        }
        else
        {
            formatQuery = subId;
        }
        this.listener = listener;
        listener.register(subId, formatQuery);
        // Params that are passed in are used as they are; only when none are given does the
        // subclass create them, with updatePending set while it does.
        if(params == null)
        {
            updatePending = true;
            params = createParams();
        }
        updatePending = false;
        // The first parameters are handed over as version 0.
        listener.putVersionParams(params, 0);
    }

    public final boolean isCross() {return this.cross;}

    public final boolean isDirectCross()
    {
        // True for batch types created with a connection name.
        return this.type.isBatch() && !this.isCross();
    }

    /**
     * @return true, updates are supported for every subscription type
     */
    public final boolean supportsUpdate()
    {
        return true;
    }

    /**
     * Builds the sub id to be used for tracking the subscription
     *
     * @param conName
     * @param subName
     */
    public final String buildSubId(String conName, String subName)
    {
        // A null connection name marks the subscription as cross and puts "cross" in the id; for
        // example, type BATCH with no connection and name "x" gives "bsub_cross_x".
        if(conName == null)
        {
            this.cross = true;
            conName = "cross";
        }

        //for meter subscriptions just use the meter id as it is
        if(type.isMeter())
            return subName;

        return type.getCommand() + "_" + conName + "_" + subName;
    }

    public final boolean isActive()
    {
        return active;
    }

    public boolean isResent()
    {
        return resent;
    }

    public void setResent(boolean resent)
    {
        this.resent = resent;
    }

    private final void setActive(boolean active, boolean force)
    {
        if (!force && this.active == active)
            return;

        this.active = active;
        // Eco mode applies only to inactive subscriptions of types that allow it, and setPriority
        // below adds or removes the offset to match.
        this.ecoMode = this.type.ecoAllowed && !this.active;

        //reapply priority
        this.setPriority(this.priority);

        // Marked changed even when setPriority found nothing different, so every real change of
        // activity shows up in isChanged.
        this.changed = true;
    }

    public final boolean isUpdatePending() {return this.updatePending;}

    public final void buildMessage(String subId)
    {
        // Message arguments in order: sub id, the user arguments, padding, then the priority.
        Collection<Object> subArgs = new ArrayList<>();
        subArgs.add(subId);
        for (Object arg: userArgs)
        {
            subArgs.add(arg);
        }

        //pad with -1 until at least two trailing integer arguments are present
        if(this.type == SubscriptionType.METER_BATCH_SUBSCRIPTION
            || this.type == SubscriptionType.BATCH_SUBSCRIPTION
            || this.type == SubscriptionType.METER_SUBSCRIPTION
            || this.type == SubscriptionType.FORMAT_SUBSCRIPTION)
        {
            // Counts the trailing Integers of userArgs: ["/a", 3] has one, so one -1 is added,
            // giving [subId, "/a", 3, -1, priority]; ["/a", 1, 4] needs none.
            int missingIndexes = 2;
            Object[] userArgsArray = this.userArgs.toArray();
            for(int i = userArgsArray.length-1; i >= 0 ; i--)
            {
                if(!(userArgsArray[i] instanceof Integer))
                    break;
                missingIndexes--;
            }
            for(int i = 0; i < missingIndexes; i++)
            {
                subArgs.add(-1);
            }
        }

        subArgs.add(priority);
        this.message = new OscMessage(type.getPath(), subArgs);
    }

    public final Collection<Object> getUserArgs() {return this.userArgs;}

    public final String getSubId()
    {
        return subId;
    }

    public final SubscriptionListener getListener() {return this.listener;}

    public abstract LinkedHashMap<String, Parameter> createParams();

    public final String getName()
    {
        return name;
    }

    public final OscPacket getMessage()
    {
        return message;
    }

    /**
     * Sets the new priority. Values below 1 keep the current priority. In eco mode
     * 100 is added to the priority, otherwise a priority of 100 is replaced by 20.
     *
     * @param priority
     */
    private final void setPriority (int priority)
    {
        int oldPrio = this.priority;

        // Values below 1 keep the current priority and leave changed untouched.
        if(priority < 1)
            return;

        // The modulo removes an earlier eco offset: priority 5 going inactive becomes 5 % 100 +
        // 100 = 105, and reactivating reapplies 105, which gives 5 again; a plain 100 becomes 20,
        // or 100 in eco mode.
        this.priority = priority % 100;
        //if sub is inactive (ECO mode is activated), add priority to 100
        if(this.ecoMode)
            this.priority += 100;
        else if(priority == 100)
            this.priority = 20;

        if(oldPrio != this.priority)
            this.changed = true;
    }

    public final int getPriority() {return this.priority;}

    /**
     * Resets the modification flag.
     */
    public void resetChanged()
    {
        this.changed = false;
    }

    public final boolean isChanged()
    {
        return changed;
    }

    /**
     * Marks a pending update or creation as fulfilled.
     */
    public final void clearUpdatePending()
    {
        this.updatePending = false;
    }

    /**
     * @param newSubArgs New user args to apply to the subscription sub args
     * @param newActive new activity state
     * @param newPriority new priority. Values below 1 keep the current one, values above 100 are rejected
     */
    public void update(List<Object> newSubArgs, Boolean newActive, int newPriority)
    {
        // Rejects only values above 100; values below 1 pass here and are then ignored by
        // setPriority.
        if(newPriority > 100)
            throw new IllegalArgumentException("sub '" + this.name + "'" +
                ": priority: '" + newPriority + "' need to be < 1 to keep the current value or up to ECO_MODE_PRIORITY_OFFSET," +
                " where exactly ECO_MODE_PRIORITY_OFFSET is only allowed if sub eco mode is enabled");

        if(!this.supportsUpdate())
        {
            String isCross = this.isCross() ? " CROSS" : "";

            throw new UnsupportedOperationException("Update not supported for" + isCross
                + " subscription of kind '" + this.type.toString() + "' for sub id '" + this.subId + "'.");
        }

        // Arguments are replaced, and updatePending set, only when they differ from the current
        // ones by List equality.
        if(newSubArgs != null && !this.userArgs.equals(newSubArgs))
        {
            this.userArgs = newSubArgs;
            this.updatePending = true;
        }

        // A null activity leaves it as it is; an unchanged value returns early in setActive
        // without setting changed.
        if(newActive != null)
            this.setActive(newActive, false);

        // Applied after setActive so that an eco mode change made just above is taken into
        // account.
        this.setPriority(newPriority);
    }
}
