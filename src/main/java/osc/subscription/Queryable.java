/*
 * Lookup contract for parameter definitions over an index range, implemented by the expanding
 * subscriptions to choose between backend matchers.
 */
package osc.subscription;

import app.binding.RangePatternMatcher.MatchOutcome;

public interface Queryable
{
    /**
     * Returns the match outcome for the available parameter definition
     * matching the query address within the given index range.
     *
     * @param address
     * @param startIndex
     * @param endIndex
     * @param useWildcard
     */
    MatchOutcome query(String address, int startIndex, int endIndex, boolean useWildcard);
}
