package osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import osc.codec.OscDispatcher;
import osc.codec.OscParser;

public class OscReceiver extends OscTransport implements Runnable {

	/**
	 * The parser used to parse incoming OSC packages.
	 */
	private final OscParser parser;

	/** The dispatcher to dispatch the packages. */
	private final OscDispatcher dispatcher;

	/**
	 * This is volatile because stop() is called from a different thread than the receive loop.
	 */
	private volatile boolean running;

	/** Creates a new receiver for the given port.
	 * 
	 * @param socket The DatagramSocket to use.
	 * @param port The port to listen at.
	 */
	public OscReceiver(DatagramSocket socket, int port) {
		super(socket, port);
		this.parser = new OscParser();
		this.dispatcher = new OscDispatcher();
	}

	public void addListener(String address, OscListener listener) {
		this.dispatcher.register(address, listener);
	}

	public boolean isRunning() {
		return running;
	}

	public void removeListener(String address) {
		this.dispatcher.remove(address);
	}

	/**
	 * Does nothing while the receiver is already running, so a socket never gets two receive
	 * threads.
	 */
	public void start() {
		if (this.running)
			return;
		this.running = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		this.running = false;
	}

	/**
	 * Datagrams longer than this are cut short by receive. The same buffer is reused for every
	 * datagram.
	 */
	private static final int MTU = 1536;

	@Override
	public void run() {
		byte[] buffer;
		int length;


		buffer = new byte[MTU];

		final DatagramSocket socket = getSocket();

		// stop() only clears the flag, so the loop ends after the current receive returns. If the
		// socket is closed while stopped, the SocketException is swallowed and the loop exits. A
		// socket closed or failing while running is printed and also ends the loop. Other I/O
		// errors are printed and receiving goes on.
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, MTU);
			try {
				try {
					socket.receive(packet);
				} catch (SocketException e) {
					if (!running) {
						continue;
					} else {
						running = false;
						throw e;
					}

				}
				length = packet.getLength();

				OscPacket oscPacket = this.parser.parse(buffer, length);
				this.dispatcher.dispatch(oscPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
