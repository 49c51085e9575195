package osc;

import java.net.DatagramSocket;

public abstract class OscTransport {
	/**
	 * The socket this transport is using.
	 */
	private final DatagramSocket socket;

	/**
	 * The port to send to.
	 */
	private final int port;

	/**
	 * Creates a new transport on the given socket and port.
	 * @param socket The DatagramSocket to use.
	 * @param port The port to send to.
	 */
	protected OscTransport(DatagramSocket socket, int port) {
		this.socket = socket;
		this.port = port;
	}

	protected int getPort() {
		return port;
	}

	public DatagramSocket getSocket() {
		return socket;
	}


	/**
	 * Collecting a transport leaves the socket open: other transports may be built on the same
	 * socket, and its owner closes it.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
