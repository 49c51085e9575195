/*
 * Steps a shared static cursor through mixer channels 1 to 16 and their fader levels, builds an
 * OSC fader path and a scaled value from it, and sends a message carrying that value followed by
 * an argument-less message to the same path. State lives in static fields, so reset must run
 * before a new sweep starts again at channel 1.
 */
package analyzer;

import app.network3.SocketManager;
import app.wifi.stub.ServiceSendException;

import osc.OscMessage;

import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class FaderSweep
{
	private static boolean sweepUp = true;
	private static boolean channelSweep = true;
	private static float fader;
	private static int channelIndex;
	
	/**
	 * The first pass visits each channel once; then each channel's fader rises by 3 from 0 until
	 * it passes 1023 (at 1026), and finally each channel falls from 1023 to 0.
	 */
	public static String advanceChannel()
	{
		if (channelSweep)
		{
			channelIndex++;
			
			if (channelIndex > 16)
			{
				channelIndex = 1;
				channelSweep = false;
			}
		}
		else if (sweepUp)
		{
			fader++;
			fader++;
			fader++;
			
			if (fader > 1023f)
			{
				channelIndex++;
				
				if (channelIndex > 16)
				{
					channelIndex = 1;
					sweepUp = !sweepUp;
					fader = 1023f;
				}
				else
				{
					fader = 0f;
				}
			}
		}
		else
		{
			fader--;
			fader--;
			fader--;
			
			if (fader < 1f)
			{
				channelIndex++;
				
				if (channelIndex > 16)
				{
					channelIndex = 1;
					sweepUp = !sweepUp;
				}
				else
				{
					fader = 1023f;
				}
			}	
		}
		
		return faderPath();
	}
	
	public static String faderPath()
	{
		String zeroPad = channelIndex < 10 ? "0" : "";
		return ("/ch/" + zeroPad + channelIndex + "/mix/fader");
	}
	
	public static float faderValue()
	{
		// Multiplying by 1/1024 maps 1023 to about 0.999.
		return fader * 0.0009765625f;
	}
	
	public static OscMessage sendFaderQuery(boolean advanceChannel)
	{
		OscMessage outgoing;
		OscMessage clear;
		Collection<Object> messageArgs = new HashSet<Object>();
		
		try 
		{
			if (advanceChannel)
				advanceChannel();
			
			String path = faderPath();
			messageArgs.add(faderValue());
			outgoing = new OscMessage(path, messageArgs);
			SocketManager.getInstance().getLocalSender().send(outgoing);
			clear = new OscMessage(path, Collections.emptySet());
			SocketManager.getInstance().getLocalSender().send(clear);
			
			return outgoing;
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
		} 
		catch (ServiceSendException e) 
		{
			e.printStackTrace();
		}
		
		// Null means a send failed.
		return null;
	}
	
	public static void reset()
	{
		channelIndex = 0;
		fader = 0f;
		sweepUp = true;
		channelSweep = true;
	}
}
