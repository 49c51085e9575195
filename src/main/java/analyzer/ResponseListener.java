/*
 * Keeps the most recent incoming OSC message that has arguments, ignoring argument-less ones.
 */
package analyzer;

import java.util.Date;

import osc.OscListener;
import osc.OscMessage;

public class ResponseListener implements OscListener
{
	public static volatile OscMessage lastReply;
	
	@Override
	public void handle(Date when, OscMessage message) 
	{
		if (message.getArguments().length > 0)
			lastReply = message;
	}
}
