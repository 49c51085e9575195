/*
 * Lifecycle for controllers between UI and mixer: start opens a connection, update refreshes it,
 * release tears it down.
 */
package app.subscription;

import app.connection.Connection;
import app.pager.FragmentHost;

/**
 * Interface for controllers acting between UI and the mixer.
 */
public interface Subscriber {

	public boolean isAvailable();
	
	public void start(Object...args);
	
	public void setUiContext(FragmentHost context);
	
	public void detachUi();
	
	public void stop();
	
	/**
	 * True unsubscribes everything; false only drops the registrations so they can be
	 * reinitialized later.
	 */
	public void release(boolean destroySubscription);
	
	public boolean isRunning();
	
	public Connection getConnection();
	
	public boolean isClosed();
	
	public void update(Object... args);

}
