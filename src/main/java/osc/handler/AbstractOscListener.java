/*
 * Turns each received OSC message into an array of string arguments and passes it to a subclass's
 * onArguments.
 */
package osc.handler;

import java.net.InetAddress;
import java.util.Date;

import osc.OscListener;
import osc.OscMessage;
import osc.codec.OscParser;

/**
 * Abstract implementation OSC listener. All listened addresses
 * share same arguments handler.
 * 
 */
public abstract class AbstractOscListener implements OscListener {

	private final String prefix;
	private final InetAddress hostAddress;

	public AbstractOscListener(InetAddress hostAddress, String prefix) {
		this.hostAddress = hostAddress;
		this.prefix = prefix;
	}

	@Override
	public final void handle(Date time, OscMessage message) {
		String address = message.getAddress();

		// Re-parse the message from its encoded bytes
		final OscParser parser = new OscParser();
		// The message is decoded again from its own encoded bytes, and the result is cast to
		// OscMessage.
		message = (OscMessage) parser.parse(message.getBytes(), message.getBytes().length);
		Object[] args = message.getArguments();
		// arguments to string

		String[] stringArgs = new String[args.length];
		if (args.length > 0 && hostAddress != null) {
			final String tag;

			if (prefix != null && prefix.length() > 0) {
				tag = prefix + " " + hostAddress.getHostAddress();
			} else {
				tag = "" + hostAddress.getHostAddress();
			}

		}

		// Non-String arguments leave null at their index, so the array keeps the same length as
		// the argument list.
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String) {
				stringArgs[i] = (String) args[i];
			}
		}

		// The count includes non-String arguments, so a message with three strings and one float
		// still reaches onArguments, with one null entry.
		if (stringArgs.length >= 4)
			onArguments(stringArgs);


	}

	abstract public void onArguments(String[] strargs);
}
