/*
 * Background thread that sends queued UDP packets through an OscSender, spacing them at least one
 * millisecond apart. The constructor starts it at once. enqueue waits about two seconds for queue
 * space; shutdown interrupts the thread and waits about a second for it to end, and run keeps
 * sending what is still queued after the interrupt.
 */
package app.network3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.ArrayBlockingQueue;

import app.wifi.control.WifiMonitor;
import app.wifi.stub.SendTimeoutException;
import osc.OscSender;

public class SendThread extends Thread {
	private OscSender sink = null;
	private long lastSendNanos = 0L;
	/**
	 * Holds at most 200 packets.
	 */
	private final ArrayBlockingQueue<DatagramPacket> queue = new ArrayBlockingQueue<DatagramPacket>(200, false);
	
	public SendThread(OscSender sink) {
		super();
		this.sink = sink;
		
		/* reset */
		queue.clear();
		
		/* start. */
		start();
	}
	
	public boolean enqueue(DatagramPacket packet) {
		/* offer data; waits at most about 2 seconds */
		int i = 200;
		while (!this.queue.offer(packet)) {
			// 200 retries of 10 ms each give roughly two seconds before giving up.
			if (--i >= 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					
				}
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	public void shutdown() throws SendTimeoutException {
		if (isAlive()) 
			super.interrupt(); 
			
		int timeout = 1;
		while (isAlive()) {
			// Around 1000 one-millisecond waits before the timeout is thrown.
			if (timeout >= 1000) {
				//thread sa neukoncil vcas
				throw new SendTimeoutException();
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {
				
			}
			timeout++;
		}
	}
	
	@Override
	public void run() {
		boolean interrupted = false;
		//po preruseni sa este doposle zvysok fronty
		while(!interrupted || (this.queue.size() != 0)) {
			if (Thread.interrupted()) {
				/* interrupt was invoked on the thread */
				interrupted = true;
				continue;
			}
			
			try {
				//medzi dvoma paketmi musi ubehnut aspon jedna milisekunda
				long cycleDelta = this.lastSendNanos + 1000000L - System.nanoTime();
				if (cycleDelta > 0L) {
					long cycleMillis = 0L;
					if (cycleDelta >= 1000000L) {
						cycleMillis = cycleDelta / 1000000L;
						cycleDelta -= 1000000L * cycleMillis;
					}
					Thread.sleep(cycleMillis, (int)cycleDelta);
				}
				DatagramPacket nextPacket = this.queue.take();
				this.sink.sendPacket(nextPacket);
				this.lastSendNanos = System.nanoTime();
			} catch (IOException ie) {
				// The taken packet is not requeued; the loop continues with the next one.
				WifiMonitor.toggleWifi();
			} catch (InterruptedException ie) {
				// Restores the interrupt flag so the next pass sets interrupted and drains the
				// queue.
				interrupt();
			}

		}
	}
}
