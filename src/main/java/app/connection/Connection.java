package app.connection;

import app.wifi.stub.ConsoleLinkException;

/**
 * The link of a controller to the console.
 */
public interface Connection {

	/**
	 * Checks the console link and pings the console when it is not known to be connected.
	 */
	void checkConnection() throws ConsoleLinkException;
}
