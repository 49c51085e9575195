/*
 * AnalyzerActivity creates one of these as its endpoint, named "Alyzr", with itself as host; the
 * console link, subscriptions and timing are handled by the activity and the base class.
 */
package analyzer;

import app.pager.FragmentHost;
import app.subscription.RequesterController;

/**
 * Controller for the analyzer endpoint: not persistent, always enabled, and with no work on start,
 * update or stop.
 */
public class AnalyzerControl extends RequesterController
{
	public AnalyzerControl(String name, FragmentHost parent) 
	{
		super(name, parent);
	}
	
	@Override
	protected void onStart(Object... arguments) 
	{
		
	}

	@Override
	protected void onUpdate(Object... arguments) 
	{
		
	}

	@Override
	public boolean isClosed() 
	{
		return false;
	}

	@Override
	public boolean isAvailable() 
	{
		return true;
	}

	@Override
	protected void onPrepareStop() 
	{
		
	}
}
