/*
 * Abstract MultiParamSubscription subtype that adds no members of its own.
 */
package osc.subscription;

public abstract class IndexedSubscription extends MultiParamSubscription
{
}
