/*
 * Runs a load test against the mixer: a chosen level of batch subscriptions puts traffic on the
 * link while fader queries across channels 1 to 16 are timed. The menu sets the subscription
 * level, query mode and drop timeout, and every change goes through refreshState. refreshState
 * restarts the endpoint, rebuilds the subscriptions with a fresh stats thread and restarts the
 * poll thread. The stats thread reads and clears pendingResponses once per cycle, while the poll
 * thread waits on ResponseListener.lastReply and times each reply. Both threads only compute
 * figures and hand label text to uiDispatcher, with the static activity as context; onStop
 * interrupts both before stopping the endpoint.
 */
package analyzer;

import osc.subscription.BatchSubscription;
import osc.subscription.Subscription;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.control.ControlEventListener;
import app.control.ControlManager;
import app.network2.NetworkChangeType;
import app.network3.SocketManager;
import app.pager.BaseSwipeActivity;
import app.subscription.Subscriber;
import app.wifi.control.WifiMonitor;
import app.wifi.stub.ConsoleLinkException;

import com.velrario.android.control.app.xairq.R;

import dialogs.DialogHelper;
import dialogs.UiAction;
import dialogs.UiThreadRunner;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import subscription.SubscriptionManager;

import wifi.ConnectivityTracker;

/**
 * Analyzer screen that loads the mixer with subscriptions at a chosen level and measures response
 * times and drops for fader queries.
 */
public class AnalyzerActivity extends BaseSwipeActivity 
{
	/**
	 * Set in onCreate and passed to every runOnUi call from the worker threads.
	 */
	private static AnalyzerActivity activity;
	/**
	 * Shared tracker singleton; refreshState reads its availability and connection state to decide
	 * whether to restart the endpoint.
	 */
	private final ConnectivityTracker connection = ConnectivityTracker.getInstance();
	/**
	 * Carries label updates from both worker threads to the UI thread, the only thread on which
	 * Android views may be changed.
	 */
	private final UiThreadRunner uiDispatcher = new UiThreadRunner();
	/**
	 * Starts and stops endpoint; onStart, onStop and refreshState all go through it.
	 */
	private final ControlEventListener connectionManager = ControlManager.getInstance();
	public static enum SubscriptionLevel {OFF, LOW, MID_SPREAD, MID_MASS, HIGH_SPREAD, HIGH_MASS};
	/**
	 * OFF by default, so the refreshState run from onCreate subscribes nothing and starts no stats
	 * thread.
	 */
	private SubscriptionLevel subsLevel = SubscriptionLevel.OFF;
	public static enum ParamMode {SPOT, CONTINUE};
	/**
	 * CONTINUE by default, which makes refreshState start the poll thread with advanceOnResponse
	 * true.
	 */
	private ParamMode paramMode = ParamMode.CONTINUE;
	/**
	 * Cleared only by the decrease item once the timeout falls below 1000 ms, and set again by the
	 * increase item; refreshState starts the poll thread only while it is true.
	 */
	private boolean dropDetection = true;
	/**
	 * Replaced by the endpoint's connection in onStart and in refreshState; every
	 * BatchSubscription is built with it and subscribeAll is called on it.
	 */
	private SubscriptionManager subscriber;
	/**
	 * Created in onCreate before the first refreshState, which needs it for isRunning.
	 */
	private Subscriber endpoint;
	
	/**
	 * Volatile because it is flipped from the menu on the UI thread.
	 */
	public static volatile boolean timeoutDetection = true;
	
	/**
	 * Created in onCreate. refreshState writes placeholders into all of them; the stats thread
	 * then fills avgRespLabel through dropsTotalLabel, and the poll thread fills avgRespSpotLabel
	 * through dropsSpotLabel.
	 */
	private TextView timeoutLabel = null;
	private TextView spacerTop = null;
	private TextView subStateLabel = null;
	private TextView avgRespLabel = null;
	private TextView avgBarLabel = null;
	private TextView maxRespLabel = null;
	private TextView dropsCurrentLabel = null;
	private TextView dropsTotalLabel = null;
	private TextView spacerLabel = null;
	private TextView paramStateLabel = null;
	private TextView avgRespSpotLabel = null;
	private TextView avgBarSpotLabel = null;
	private TextView maxRespSpotLabel = null;
	private TextView lastRespLabel = null;
	private TextView dropsSpotLabel = null;
	
	/**
	 * One of each thread is kept; a restart interrupts the old one and overwrites the field.
	 */
	private Thread pollThread;
	private Thread statsThread;
	/**
	 * Response times that the stats thread copies and clears once per cycle; the size of the copy
	 * is that cycle's response count.
	 */
	private static volatile List<Long> pendingResponses = new ArrayList<Long>();
	/**
	 * Milliseconds without a reply before the poll loop counts a drop: 3000 at start, moved in
	 * 1000 ms steps from the menu, and -1 while drop detection is off.
	 */
	private static volatile int dropTimeout = 3000;
	/**
	 * Response times the poll loop has collected since its last label update; emptied each time
	 * the spot labels are refreshed.
	 */
	private static volatile List<Long> loopTimes = new ArrayList<Long>();
	
	/**
	 * Stops any running stats thread and builds the subscription set for subsLevel. The stats
	 * thread is then restarted, except at OFF, where it stays stopped.
	 */
	private void rebuildSubscriptions() throws ConsoleLinkException
	{
		// The old thread breaks its loop at its next interrupt check, including when the interrupt
		// wakes it from its sleep.
		if (statsThread != null && statsThread.isAlive())
		{
			statsThread.interrupt();
			// Gives the interrupted thread about 100 ms to leave its loop before a new one
			// replaces it.
			try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
		
		// Filled below for the chosen level and handed to subscribeAll through startStatsThread.
		Set<Subscription> subs = new HashSet<Subscription>();
		
		// Each list holds address strings followed by two integers, which BatchSubscription
		// receives unchanged; the same list can back batches in several levels.
		List high1Params = new ArrayList();
		high1Params.add("/config/icon");
		high1Params.add("/mix/fader");
		high1Params.add("/config/name");
		high1Params.add(0x00);
		high1Params.add(0x23);
		
		List high2Params = new ArrayList();
		high2Params.add("/config/icon");
		high2Params.add("/config/color");
		high2Params.add("/mix/01/on");
		high2Params.add("/mix/01/level");
		high2Params.add("/mix/01/pan");
		high2Params.add("/mix/01/type");
		high2Params.add(0x00);
		high2Params.add(0x2f);
		
		List high3Params = new ArrayList();
		high3Params.add("/config/name");
		high3Params.add("/config/icon");
		high3Params.add("/config/color");
		high3Params.add("/mix/on");
		high3Params.add("/mix/fader");
		high3Params.add(0x30);
		high3Params.add(0x3f);
		
		List high4Params = new ArrayList();
		high4Params.add("/config/name");
		high4Params.add("/config/color");
		high4Params.add("/config/icon");
		high4Params.add(0x00);
		high4Params.add(0x23);
		
		List high5Params = new ArrayList();
		high5Params.add("/config/name");
		high5Params.add("/config/icon");
		high5Params.add("/config/color");
		high5Params.add(0x00);
		high5Params.add(0x23);
		
		List high6Params = new ArrayList();
		high6Params.add("/config/icon");
		high6Params.add("/mix/fader");
		high6Params.add("/config/name");
		high6Params.add("/mix/on");
		high6Params.add("/config/color");
		high6Params.add(0x30);
		high6Params.add(0x3f);
		
		List high7Params = new ArrayList();
		high7Params.add("/mix/01/type");
		high7Params.add("/mix/01/level");
		high7Params.add("/config/icon");
		high7Params.add("/mix/01/pan");
		high7Params.add("/config/color");
		high7Params.add("/mix/01/on");
		high7Params.add(0x00);
		high7Params.add(0x2f);
		
		List high8Params = new ArrayList();
		high8Params.add("/config/color");
		high8Params.add("/mix/01/level");
		high8Params.add("/config/icon");
		high8Params.add("/mix/01/pan");
		high8Params.add("/mix/01/type");
		high8Params.add("/mix/01/on");
		high8Params.add(0x00);
		high8Params.add(0x2f);
		
		List high9Params = new ArrayList();
		high9Params.add("/config/name");
		high9Params.add("/config/color");
		high9Params.add("/config/icon");
		high9Params.add(0x00);
		high9Params.add(0x23);
		
		List mixOnParams = new ArrayList();
		mixOnParams.add("/ch/01/mix/01/on");
		mixOnParams.add(0x00);
		mixOnParams.add(0x00);
		
		List mixFaderParams = new ArrayList();
		mixFaderParams.add("/mix/fader");
		mixFaderParams.add(0x00);
		mixFaderParams.add(0x01);
		
		// OFF subscribes nothing and starts no stats thread.
		if (subsLevel == SubscriptionLevel.OFF)
		{
			return;
		}
		else if (subsLevel == SubscriptionLevel.LOW)
		{
			// LOW registers a single batch built from mixFaderParams.
			subs.add(new BatchSubscription("tHigh10", true, mixFaderParams, null, 1, subscriber, "Alyzr"));
		}
		else if (subsLevel == SubscriptionLevel.HIGH_SPREAD)
		{
			// In every level, only the first batch is built with true; all the others get false.
			BatchSubscription high1 = new BatchSubscription("tHigh1", true, high1Params, null, 1, subscriber, "Alyzr");
			// HIGH_SPREAD uses all nine lists, with the fifth argument spread from 1 to 13 across
			// the batches.
			BatchSubscription high2 = new BatchSubscription("tHigh2", false, high2Params, null, 3, subscriber, "Alyzr");
			BatchSubscription high3 = new BatchSubscription("tHigh3", false, high3Params, null, 5, subscriber, "Alyzr");
			BatchSubscription high4 = new BatchSubscription("tHigh4", false, high4Params, null, 2, subscriber, "Alyzr");
			BatchSubscription high5 = new BatchSubscription("tHigh5", false, high5Params, null, 7, subscriber, "Alyzr");
			BatchSubscription high6 = new BatchSubscription("tHigh6", false, high6Params, null, 9, subscriber, "Alyzr");
			BatchSubscription high7 = new BatchSubscription("tHigh7", false, high7Params, null, 11, subscriber, "Alyzr");
			BatchSubscription high8 = new BatchSubscription("tHigh8", false, high8Params, null, 13, subscriber, "Alyzr");
			BatchSubscription high9 = new BatchSubscription("tHigh9", false, high9Params, null, 3, subscriber, "Alyzr");
			
			// subs is a HashSet, so the order of these add calls does not set an order for
			// subscribeAll.
			subs.add(high1);
			subs.add(high2);
			subs.add(high3);
			subs.add(high4);
			subs.add(high5);
			subs.add(high6);
			subs.add(high7);
			subs.add(high8);
			subs.add(high9);
		}
		else if (subsLevel == SubscriptionLevel.HIGH_MASS)
		{
			// HIGH_MASS uses five lists and gives every batch after the first the same value 2 as
			// its fifth argument.
			BatchSubscription high1 = new BatchSubscription("tHigh1", true, high1Params, null, 1, subscriber, "Alyzr");
			BatchSubscription high3 = new BatchSubscription("tHigh3", false, high3Params, null, 2, subscriber, "Alyzr");
			BatchSubscription high4 = new BatchSubscription("tHigh4", false, high4Params, null, 2, subscriber, "Alyzr");
			BatchSubscription high5 = new BatchSubscription("tHigh5", false, high5Params, null, 2, subscriber, "Alyzr");
			BatchSubscription high6 = new BatchSubscription("tHigh6", false, high6Params, null, 2, subscriber, "Alyzr");
			
			subs.add(high1);
			subs.add(high3);
			subs.add(high4);
			subs.add(high5);
			subs.add(high6);
		}
		else if (subsLevel == SubscriptionLevel.MID_SPREAD)
		{
			// MID_SPREAD starts from tHigh3 and gives the other four batches 7, 5, 3 and 9 as
			// their fifth argument.
			BatchSubscription high3 = new BatchSubscription("tHigh3", true, high3Params, null, 1, subscriber, "Alyzr");
			BatchSubscription high1 = new BatchSubscription("tHigh1", false, high1Params, null, 7, subscriber, "Alyzr");
			BatchSubscription high2 = new BatchSubscription("tHigh2", false, high2Params, null, 5, subscriber, "Alyzr");
			BatchSubscription high9 = new BatchSubscription("tHigh9", false, high9Params, null, 3, subscriber, "Alyzr");
			BatchSubscription high7 = new BatchSubscription("tHigh7", false, high7Params, null, 9, subscriber, "Alyzr");
			
			subs.add(high3);
			subs.add(high1);
			subs.add(high2);
			subs.add(high9);
			subs.add(high7);
		}
		else if (subsLevel == SubscriptionLevel.MID_MASS)
		{
			// MID_MASS is the smallest mixed set: tHigh1 plus tHigh3 with 2.
			BatchSubscription high1 = new BatchSubscription("tHigh1", true, high1Params, null, 1, subscriber, "Alyzr");
			BatchSubscription high3 = new BatchSubscription("tHigh3", false, high3Params, null, 2, subscriber, "Alyzr");
			
			subs.add(high1);
			subs.add(high3);
		}
		else
			return;
		
		// Reached only for the levels that built a subscription set.
		startStatsThread(subs);
	}
	
	/**
	 * Starts the fader query loop. With advanceOnResponse each reply immediately triggers a query
	 * for the next position; otherwise the next position is queried one second after each reply.
	 */
	private void startPollThread(boolean advanceOnResponse)
	{
		if (pollThread != null && pollThread.isAlive())
		{
			// Only one poll thread may run; the old one is interrupted and given 100 ms to exit.
			pollThread.interrupt();
			try {Thread.sleep(100);}
			catch (InterruptedException e) {}
		}
		
		try 
		{			
			for (int i = 1; i <= 16; i++)
			{
				String zeroPad = (i < 10) ? "0" : "";
				// Zero-padded to two digits, e.g. channel 5 gives "/ch/05/mix/fader".
				String address = "/ch/" + zeroPad + i + "/mix/fader";
				// A new ResponseListener is registered for every channel each time this method
				// runs.
				SocketManager.getInstance().getLocalFramer().addListener(address, new ResponseListener());
			}
		}
		catch (SocketException e1) 
		{
			// If the framer throws, the remaining listeners are not added, and the thread below is
			// still started.
			e1.printStackTrace();
		}
		
		// reset sets channelIndex to 0, so the first advancing query goes to channel 1.
		FaderSweep.reset();
		// This call sends the first query, so the loop below starts out waiting for its reply.
		int faderQueryLength = FaderSweep.sendFaderQuery(true).getArguments().length;
		
		pollThread = new Thread(new Runnable()
		{
			// Counts resends for this thread only, so every restart begins again at zero.
			int currentlyDropped = 0;
			
			@Override
			public void run()
			{
				long lastSentQuery = System.currentTimeMillis();
				long lastUIUpdate = System.currentTimeMillis();
				// faderCount counts replies, shown as SPOTs; sampleCount and avgTiming keep the
				// 500-sample running average; timeFromLastDrop adds up the time spent on dropped
				// queries.
				long faderCount = 0;
				long sampleCount = 0;
				long avgTiming = 0;
				long timeFromLastDrop = 0;
				
				// Loops until interrupted; onStop and a restart of this method both interrupt it.
				while (!pollThread.isInterrupted())
				{
					// A non-null lastReply means a reply arrived; setting it back to null consumes
					// that one reply.
					if (ResponseListener.lastReply == null)
					{
						// Polls for a reply about every 0.1 ms (0 ms plus 100000 ns).
						try {Thread.sleep(0, 100000);} 
						catch (InterruptedException e) 
						{
							// Catching InterruptedException clears the flag, so it is set again to
							// end the loop.
							pollThread.interrupt();
						}
						
						// No reply within dropTimeout counts as a drop; the same position is sent
						// again without advancing.
						if (System.currentTimeMillis() - lastSentQuery > dropTimeout)
						{
							FaderSweep.sendFaderQuery(false);	
							// Example with dropTimeout 3000: two drops in a row add about 6000 ms,
							// which then stands in for the next sample in the running average.
							timeFromLastDrop += System.currentTimeMillis() - lastSentQuery;
							lastSentQuery = System.currentTimeMillis();
							currentlyDropped++;
						}
						
						continue;
					}
					else
						ResponseListener.lastReply = null;
					
					// SPOT mode sends nothing here; the delayed thread at the end of the pass does
					// it.
					if (advanceOnResponse)
						FaderSweep.sendFaderQuery(true);
					
					// Measured from the previous send or resend, so after a drop it covers only
					// the time since the resend.
					long thisResponseTime = System.currentTimeMillis() - lastSentQuery;
					loopTimes.add(thisResponseTime);
					
					lastSentQuery = System.currentTimeMillis();
					faderCount++;
					
					// running average over at most 500 samples
					long totalTiming = avgTiming * sampleCount;
					// Once 500 samples are held, one average is taken out before the new sample
					// goes in. Example: avg 10 over 500 samples, new sample 60: (5000 - 10 + 60) /
					// 500 = 10.
					if (sampleCount < 500)
						sampleCount++;
					else
						totalTiming -= avgTiming;
					// When timeFromLastDrop is set, it is used in place of this response time, and
					// it is then zeroed so it counts only once.
					totalTiming += (timeFromLastDrop > 0) ? timeFromLastDrop: thisResponseTime;
					if (timeFromLastDrop > 0)
						timeFromLastDrop = 0;
					// sampleCount is at least 1 here, since it has either just been raised or
					// already reached 500.
					avgTiming = totalTiming / sampleCount;
					
					// Shows the spot figures at most once per second.
					if (System.currentTimeMillis() - lastUIUpdate > 1000)
					{
						// Removes only one entry per update.
						if (loopTimes.size() > 3)
							loopTimes.remove(0);
						
						Long[] loopTimeArray = new Long[loopTimes.size()];
						// The sum and maximum below run over this copy, not over the live list.
						Long[] allRespTimes = loopTimes.toArray(loopTimeArray).clone();
						long max = 0;
						long avg = 0;
						
						for (long tm : allRespTimes)
						{
							avg += tm;
							max = (tm > max) ? tm : max;
						}
						
						// loopTimes always holds the sample added above, so the size is at least 1
						// here.
						avg /= loopTimes.size();
						
						final long avgResp = avg;
						final long maxResp = max;
						// Cleared after the copy, so the next update starts a new window.
						loopTimes.clear();
						// Clamped to at least 1, so total / curDropped never divides by zero. With
						// no drops and 500 spots the label reads 1 / 500 => 1 / 500.
						final int curDropped = currentlyDropped < 1 ? 1 : currentlyDropped;
						// total is every reply since this thread started, so the ratio below is
						// replies per drop. Example: 2 drops over 1000 replies reads 2 / 1000 => 1
						// / 500.
						final long total = faderCount;
						
						// The UI action sees only these final copies, so later changes to the
						// loop's variables do not alter the text it shows.
						uiDispatcher.runOnUi(new UiAction() 
						{
							@Override
							public void onRun(Context context, int id, Object... parameters) 
							{
								avgRespSpotLabel.setText(" |-- AVG resp time: " + avgResp + " ms");
								// The spot bar spans 1 to 20 ms, so any average above 20 puts the
								// marker in the last slot; 25 ms gives slot 38, past slot 29.
								avgBarSpotLabel.setText(buildBarText(30, 1, 20, (int)avgResp));
								maxRespSpotLabel.setText(" |-- MAX resp time: " + maxResp + " ms");
								// In the loop this label displays the current dropTimeout.
								lastRespLabel.setText(" |-- DROP timeout: " + dropTimeout + " ms");
								dropsSpotLabel.setText(" |-- DROPs total / SPOTs: " + curDropped + " / " + total + " => 1 / " + total / curDropped);
							}
						}, activity, null, null, -1);
						
						lastUIUpdate = System.currentTimeMillis();
					}
					
					if (!advanceOnResponse)
					{
						// Each reply in SPOT mode starts its own short thread, separate from
						// pollThread, so interrupting pollThread does not cancel a query already
						// waiting to be sent.
						new Thread(new Runnable()
						{
							public void run()
							{
								// An interrupt only prints the trace; the query is still sent.
								try {Thread.sleep(1000);} 
								catch (InterruptedException e) {e.printStackTrace();}
								
								FaderSweep.sendFaderQuery(true);
							}
						}).start();
					}
					
				}
			}
		});
		
		pollThread.start();
	}
	
	/**
	 * Starts the once-per-second statistics loop, then subscribes the given set. An exception from
	 * subscribeAll leaves the thread running.
	 */
	private void startStatsThread(Set<Subscription> subs) throws ConsoleLinkException
	{
		statsThread = new Thread(new Runnable()
		{
			// Target cycle length in milliseconds.
			final long sleepRate;
			// Sleep length for the next cycle, starting at 990 ms and corrected after every cycle.
			volatile long timeStretch;
			
			{
				sleepRate = 1000;
				timeStretch = 990;
			}
			
			public void run()
			{
				// Starts one sleepRate back so that the first cycle measures about one second.
				long lastUpdate = System.currentTimeMillis() - sleepRate;
				// totalDropped sums drops across cycles; updateCounter counts cycles so that the
				// first can be skipped.
				int totalDropped = 0;
				int updateCounter = 0;
				
				while (true)
				{
					// Thread.interrupted() tests and clears the flag of the running thread, which
					// is statsThread.
					if(statsThread.interrupted())
						break;
					
					updateCounter++;
					Long[] responseTimeArray = new Long[pendingResponses.size()];	
					// Snapshot of the times collected so far; its length is the response count for
					// this cycle.
					Long[] responseTimes = pendingResponses.toArray(responseTimeArray).clone();
					// Example with sleepRate 1000: a 1040 ms cycle lowers timeStretch by 20 ms,
					// and a 960 ms cycle raises it by 20 ms.
					long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdate;
					
					// pull the sleep time towards a one second cycle
					timeStretch -= (timeSinceLastUpdate - sleepRate) / 2;
					lastUpdate = System.currentTimeMillis();
					// Expects one response per 50 ms. Example: 1000 ms with 18 responses gives 2
					// drops.
					int currentDropped = (int)(timeSinceLastUpdate / 50) - responseTimes.length;
					// Rounds the expected count up when the remainder exceeds 24 ms. Example: 1030
					// ms expects 21 responses.
					int thisUpdateDrops = (((int)timeSinceLastUpdate % 50) > 24) ? ++currentDropped : currentDropped; 
					// The first cycle is left out of the total.
					totalDropped = (updateCounter > 1) ? totalDropped += thisUpdateDrops : totalDropped;
					long avg = 0;
					long max = 0;
					
					for (long tm : responseTimes)
					{
						avg += tm;
						max = (tm > max) ? tm : max;
					}
					
					// When no response arrived in the cycle, the else branch shows -1 ms, and the
					// bar puts its marker in slot 0.
					if (pendingResponses.size() > 0)
					{
						// Only the list is cleared; the times already copied are used for the
						// display.
						avg /= pendingResponses.size();
						pendingResponses.clear();
					}
					else
						avg = -1;
					
					// Final copies for the UI action below.
					final long avgResp = avg;
					final long maxResp = max;
					final int curDropped = thisUpdateDrops;
					final int total = totalDropped;
					
					uiDispatcher.runOnUi(new UiAction() 
					{
						@Override
						public void onRun(Context context, int id, Object... parameters) 
						{
							avgRespLabel.setText(" |-- AVG resp time: " + avgResp + " ms");
							// The subscription bar covers 0 to 150 ms; an average of 30 ms gives
							// 6.5, so the marker lands in slot 6.
							avgBarLabel.setText(buildBarText(30, 0, 150, (int)avgResp));
							maxRespLabel.setText(" |-- MAX resp time: " + maxResp + " ms");
							dropsCurrentLabel.setText(" |-- DROPs current: " + curDropped);
							dropsTotalLabel.setText(" |-- DROPs total: " + total);
						}
					}, activity, null, null, -1);
		
					// An interrupt during this sleep sets the flag again, so the loop breaks at
					// the top of its next pass.
					try {Thread.sleep(timeStretch);}
					catch (InterruptedException e) {statsThread.interrupt();}
				}
			}
		});
		
		statsThread.start();
		// Subscribing comes after the thread start, so the stats loop is running before any
		// traffic arrives.
		subscriber.subscribeAll(subs);
	}
	
	/**
	 * Stops the endpoint if it is running, then restarts it and rebuilds everything. When the
	 * start condition fails, the method returns with the threads and labels left as they are.
	 */
	public void refreshState()
	{
		// A running endpoint is stopped first, so the start below follows a stop.
		if (endpoint.isRunning())
			connectionManager.stopWhileGuaranteedActive(endpoint);
		
		// Both checks must hold for a restart; otherwise the method ends before any subscription
		// or label change.
		if (!connection.isAvailable() && connection.getConnectionState() == ConnectivityTracker.ConnectionState.CONNECTED)
			connectionManager.start(endpoint);
		else
			return;

		// start only queues the work for the EventDispatcher worker: wait (at most 3 s, as
		// ControlManager.startDevice does) until the endpoint runs on a connection other than the old one.
		long waitStart = System.currentTimeMillis();
		// On the first call, made from onCreate before onStart, subscriber is still null. Each
		// pass sleeps 25 ms, so the 3000 ms limit allows about 120 checks; after that the code
		// goes on with whatever connection the endpoint reports.
		while ((endpoint.getConnection() == subscriber || !endpoint.isRunning())
				&& System.currentTimeMillis() - waitStart < 3000)
		{
			try {Thread.sleep(25);} catch (InterruptedException e) {break;}
		}
		
		// Read again because the connection can change when the endpoint is started.
		subscriber = (SubscriptionManager)endpoint.getConnection();

		try 
		{
			// Stops the old stats thread and, except at OFF, starts a new one and subscribes.
			rebuildSubscriptions();
		} 
		catch (ConsoleLinkException e) 
		{
			// On failure, WiFi is toggled and an error is shown; labels and the poll thread are
			// left as they were.
			WifiMonitor.toggleWifi();
			DialogHelper.showConnectionError(this);
			return;
		}
		
		// Placeholders stay until the threads post their first figures.
		timeoutLabel.setText("Timeout Detection: " + timeoutDetection);
		subStateLabel.setText("Sub State: " + subsLevel);
		avgRespLabel.setText(" |-- AVG resp time: / ms");
		// Value 0 over 0..150 here, and value 1 over 1..20 for the spot bar, both put the marker
		// in slot 0.
		avgBarLabel.setText(buildBarText(30, 0, 150, 0));
		maxRespLabel.setText(" |-- MAX resp time: / ms");
		dropsCurrentLabel.setText(" |-- DROPs current: /");
		dropsTotalLabel.setText(" |-- DROPs total: /");
		paramStateLabel.setText("Param State: " + paramMode);
		avgRespSpotLabel.setText(" |-- AVG resp time: / ms");
		avgBarSpotLabel.setText(buildBarText(30, 1, 20, 1));
		maxRespSpotLabel.setText(" |-- MAX resp time: / ms");
		lastRespLabel.setText(" |-- last response time: / ms");
		dropsSpotLabel.setText(" |-- DROPs total: /");
		
		// With drop detection off, the running poll thread is stopped and no new one is started.
		if (dropDetection)
			startPollThread(paramMode == ParamMode.CONTINUE);
		else if (pollThread != null)
			pollThread.interrupt();
	}
	
	/**
	 * Draws numSlots characters with one "|" marking value within lowBound..highBound. Example:
	 * 30 slots, 0..150, value 75 gives (75 / 150) * 30 + 0.5 = 15.5, so the marker goes in slot
	 * 15.
	 */
	public String buildBarText(int numSlots, int lowBound, int highBound, int value)
	{
		int markerIndex = 0;
		
		double scaledValue = value - lowBound;
		int totalRange = highBound - lowBound;
		// A range below 1 is treated as 1, so the division never divides by zero.
		totalRange = (totalRange < 1) ? 1 : totalRange;
		scaledValue /= totalRange;
		scaledValue = (scaledValue * numSlots) + 0.5;
		
		try
		{
			// The cast truncates toward zero, so -1.5 becomes -1 and 15.5 becomes 15.
			markerIndex = (int)scaledValue;
			String barString = "";
			boolean haveIndex = false;
			
			// If markerIndex falls outside 0 to numSlots - 1, no slot matches and the last slot
			// gets the marker instead. Example: 300 over 0..150 gives 60, and -10 gives -1; both
			// end up in slot 29.
			for (int i = 0; i < numSlots; i++)
			{
				if (i == markerIndex)
				{
					barString += "|";
					haveIndex = true;
				}
				else if (i == (numSlots - 1) && !haveIndex)
					barString += "|";
				else
					barString += ".";
			}
			
			return " |-- " + lowBound + " " + barString + " " + highBound;
		}
		catch (Exception e)
		{
			return " ";
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		// The item ids handled in onOptionsItemSelected come from this resource.
		inflater.inflate(R.menu.optionsmenu_analyzer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each handled item changes one setting and then calls refreshState, which applies it by
		// restarting the endpoint and the worker threads.
		switch (item.getItemId()) 
		{
			case R.id.menue_analyzer_timeoutdetection:
				timeoutDetection = !timeoutDetection;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_off:
				subsLevel = SubscriptionLevel.OFF;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_low:
				subsLevel = SubscriptionLevel.LOW;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_mid_spread:
				subsLevel = SubscriptionLevel.MID_SPREAD;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_mid_mass:
				subsLevel = SubscriptionLevel.MID_MASS;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_high_spread:
				subsLevel = SubscriptionLevel.HIGH_SPREAD;
				refreshState();
				return true;
			case R.id.menu_analyzer_subs_high_mass:
				subsLevel = SubscriptionLevel.HIGH_MASS;
				refreshState();
				return true;
			case R.id.menue_analyzer_param_spot:
				paramMode = ParamMode.SPOT;
				refreshState();
				return true;
			case R.id.menue_analyzer_param_cont:
				paramMode = ParamMode.CONTINUE;
				refreshState();
				return true;
			case R.id.menu_analyzer_droptimeout_inc:
				// Leaving the disabled state (-1) starts again at 1000 ms; otherwise the timeout
				// rises by 1000 ms.
				dropTimeout = (dropTimeout < 1000) ? 0 : dropTimeout;
				dropTimeout += 1000;
				dropDetection = true;
				refreshState();
				return true;
			case R.id.menu_analyzer_droptimeout_dec:
				dropTimeout -= 1000;
				
				// Going below 1000 ms turns detection off. Example: 1000 becomes 0, then -1 with
				// dropDetection false.
				if (dropTimeout < 1000)
				{
					dropTimeout = -1;
					dropDetection = false;
				}
				
				refreshState();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Starts the endpoint and takes its connection as the subscription manager.
		connectionManager.start(endpoint);
		subscriber = (SubscriptionManager)endpoint.getConnection();
	}

	@Override
	protected void onStop() 
	{
		// Worker threads are interrupted before the endpoint is stopped.
		if (statsThread != null && statsThread.isAlive())
			statsThread.interrupt();
		
		if (pollThread != null && pollThread.isAlive())
			pollThread.interrupt();
		
		// Stopped after the threads, so both are already interrupted when the endpoint goes down.
		connectionManager.stop(endpoint);
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set before any worker thread starts, since both pass it as the context of runOnUi.
		activity = this;
		ScrollView view = new ScrollView(this);
		LinearLayout mainLayout = new LinearLayout(this);
		view.addView(mainLayout);
		setContentView(view);
		// Black background; the label colors below set apart the header (gray, white),
		// subscription figures (yellow), query mode (red) and spot figures (cyan).
		view.setBackgroundColor(0xFF000000);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Init UI controls
		timeoutLabel = new TextView(this);
		spacerTop = new TextView(this);
		subStateLabel = new TextView(this);
		avgRespLabel = new TextView(this);
		avgBarLabel = new TextView(this);
		maxRespLabel = new TextView(this);
		dropsCurrentLabel = new TextView(this);
		dropsTotalLabel = new TextView(this);
		spacerLabel = new TextView(this);
		paramStateLabel = new TextView(this);
		avgRespSpotLabel = new TextView(this);
		avgBarSpotLabel = new TextView(this);
		maxRespSpotLabel = new TextView(this);
		lastRespLabel = new TextView(this);
		dropsSpotLabel = new TextView(this);
		
		//Set UI element colors
		timeoutLabel.setTextColor(Color.GRAY);
		subStateLabel.setTextColor(Color.WHITE);
		avgRespLabel.setTextColor(Color.YELLOW);
		avgBarLabel.setTextColor(Color.YELLOW);
		maxRespLabel.setTextColor(Color.YELLOW);
		dropsCurrentLabel.setTextColor(Color.YELLOW);
		dropsTotalLabel.setTextColor(Color.YELLOW);
		paramStateLabel.setTextColor(Color.RED);
		avgRespSpotLabel.setTextColor(Color.CYAN);
		avgBarSpotLabel.setTextColor(Color.CYAN);
		maxRespSpotLabel.setTextColor(Color.CYAN);
		lastRespLabel.setTextColor(Color.CYAN);
		dropsSpotLabel.setTextColor(Color.CYAN);
		
		// Init UI controls for display
		spacerTop.setText(" ");
		spacerLabel.setText(" ");
		
		// Build view hierarchy
		mainLayout.addView(timeoutLabel);
		mainLayout.addView(spacerTop);
		mainLayout.addView(subStateLabel);
		mainLayout.addView(avgRespLabel);
		mainLayout.addView(avgBarLabel);
		mainLayout.addView(maxRespLabel);
		mainLayout.addView(dropsCurrentLabel);
		mainLayout.addView(dropsTotalLabel);
		mainLayout.addView(spacerLabel);
		mainLayout.addView(paramStateLabel);
		mainLayout.addView(avgRespSpotLabel);
		mainLayout.addView(avgBarSpotLabel);
		mainLayout.addView(maxRespSpotLabel);
		mainLayout.addView(lastRespLabel);
		mainLayout.addView(dropsSpotLabel);
		
		// Init networking
		endpoint = new AnalyzerControl("Alyzr", this);
		// Runs before onStart, so at this point the endpoint has not been started by this activity
		// and subscriber is still null.
		refreshState();
	}

	@Override
	public void onWifiStateChanged(NetworkChangeType changeType) 
	{
		// Only transitions into or out of a connected network are forwarded; other change types
		// are ignored.
		if (changeType == NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED ||
			changeType == NetworkChangeType.NETWORK_STATUS_BECAME_NOT_CONNECTED)
		{
			connectionManager.networkStateChanged();
		}
	}

	@Override
	public void sendEvent(Object... arguments) 
	{
		endpoint.update(arguments);
	}
}
