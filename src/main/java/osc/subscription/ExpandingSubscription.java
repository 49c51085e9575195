/*
 * Turns a list of parameter addresses and an inclusive index range into a map from concrete
 * addresses to parameter definitions. parseArgs fills addresses, startIndex and endIndex from the
 * user arguments. createParams then uses the subclass's query to find a definition and its
 * buildAddress to form each concrete address, so subclasses decide both the lookup and the address
 * shape. parseArgs must run before createParams, and MultiParamSubscription.init makes sure it
 * does.
 */
package osc.subscription;

import app.binding.RangePatternMatcher.MatchOutcome;
import app.mixer.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Multi param subscription that expands its parameter addresses over an index range.
 */
public abstract class ExpandingSubscription extends MultiParamSubscription implements Queryable
{
    /**
     * Creates a cartesian product of parameter addresses and indizes and requests the
     * appropriate parameter definitions.
     */
    @Override
    public LinkedHashMap<String, Parameter> createParams()
    {
        LinkedHashMap<String, Parameter> params = new LinkedHashMap<>();

        this.countParams();

        //query the parameter definition of every address for the whole index range
        Parameter[] bestParamForAddresses = new Parameter[this.addresses.size()];
        int[] bestScoreForAddresses = new int[this.addresses.size()];
        for(int i = 0; i < this.addresses.size (); i++)
        {
            // First try one lookup that spans the whole range with wildcards; a definition found
            // here is reused for every index of that address.
            MatchOutcome outcome = this.query((String) this.addresses.get(i), this.startIndex, this.endIndex, true);
            bestParamForAddresses[i] = outcome.getFormat();
            bestScoreForAddresses[i] = outcome.getScore();
        }

        // The range is inclusive; if startIndex exceeds endIndex, no entries are produced.
        for (int index = this.startIndex; index<= this.endIndex; index++)
        {
            for(int i = 0; i < this.addresses.size (); i++)
            {
                //use the available format or query a new one for the single index
                Parameter pr = bestParamForAddresses[i];
                int score = bestScoreForAddresses[i];
                // When nothing matched over the whole range, fall back to a lookup for just this
                // index, and fail with the address, index and sub id if that also finds nothing.
                if(pr == null)
                {
                    MatchOutcome outcome = this.query((String) this.addresses.get(i), index, index, true);
                    pr = outcome.getFormat();
                    score = outcome.getScore();
                    if (pr == null) //no parameter could be found that matches the exact address
                        throw new IllegalArgumentException("No param definition found for parameter '"
                            + this.addresses.get(i) + "' for index '" + index + "' of sub id '" + this.getSubId() + "'");
                }

                String address = this.buildAddress((String) addresses.get(i), index);
                // The map keeps insertion order, index first and then address order; an address
                // that buildAddress leaves unchanged gives the same key every time, so later puts
                // overwrite it and it stays a single entry.
                params.put(address, pr);
            }
        }

        return params;
    }

    /**
     * Parses a lot of stuff from the sub Args:
     * <ul>
     * <li>position 0-(n-3): parameter addresses: Addresses of the parameters to subscribe (individual indizes)</li>
     * <li>position n-2 and n-1: Indizes to subscribe (two)</li>
     * </ul>
     *
     * @param subArgs
     */
    @Override
    protected void parseArgs(List<Object> subArgs)
    {
        // Example: ["/a", "/b", 1, 8] gives addresses /a and /b with the range 1..8.
        if(subArgs.size () < 3)
            throw new IllegalArgumentException("Multi param subscription arguments need to have at " +
                "least one parameter address as well as starting and ending indizes. So at " +
                "least 3 arguments are expected.");

        this.addresses = new ArrayList<>(subArgs.size () - 2);
        // -1 marks an index as not yet read; it stays -1 if its slot holds a non-Integer, and the
        // check after the loop then rejects it, as it does any negative Integer.
        this.startIndex = -1;
        this.endIndex = -1;

        for(int i = 0; i < subArgs.size (); i++)
        {
            if(i == subArgs.size () - 2)
            {
                if(subArgs.get(i) instanceof Integer)
                    this.startIndex = (Integer)subArgs.get(i);
            }
            else if(i == subArgs.size () - 1)
            {
                if(subArgs.get(i) instanceof Integer)
                    this.endIndex = (Integer)subArgs.get(i);
            }
            else
            {
                if(subArgs.get(i) instanceof String)
                    this.addresses.add(subArgs.get(i));
                else
                    throw new IllegalArgumentException("All arguments but the last two have to specify an OSC address," +
                        " and therefore need to be of type string");
            }
        }

        if(this.startIndex < 0 || this.endIndex < 0)
            throw new IllegalArgumentException("Last two arguments of a multi parameter subscription specify the starting and ending indizes," +
                " and therefore need to be of type integer");
    }
}
