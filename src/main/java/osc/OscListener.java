package osc;

import java.util.Date;

/** An interface to be implemented by classes that are interested
 * in listening to OSC packages send to a specific address.
 * 
 */
public interface OscListener {

	/**
	 * Handles an OSC message send to this address.
	 * @param time The time the message was received.
	 * @param message The received message.
	 */
	public void handle(Date time, OscMessage message);
}
