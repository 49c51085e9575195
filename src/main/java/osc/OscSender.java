/*
 * Sends OSC packets over UDP to one target address and port by queueing datagrams on a SendThread.
 */
package osc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.network3.SendThread;
import app.wifi.stub.SendTimeoutException;
import app.wifi.stub.ServiceSendException;

public class OscSender extends OscTransport {

	private InetAddress targetAddress;
	private SendThread sender;

	public OscSender(DatagramSocket socket, InetAddress targetAddress, int port) {
		super(socket, port);
		this.targetAddress = targetAddress;
	}

	public void flush() throws SendTimeoutException {
		if (sender != null)
			sender.shutdown();
	}

	public void createSender() {
		sender = new SendThread(this);
	}

	/**
	 * createSender must be called first, because sender is used here without a null check; a false
	 * return from enqueue is reported as ServiceSendException.
	 */
	public void send(OscPacket packet) throws ServiceSendException  {
		byte[] bytes = packet.getBytes();
		DatagramPacket p = new DatagramPacket(bytes, bytes.length, targetAddress, getPort());

		if (!sender.enqueue(p))
			throw new ServiceSendException();
	}

	/**
	 * Writes a datagram straight to the shared socket without going through the queue.
	 */
	public void sendPacket(DatagramPacket p) throws IOException {
		getSocket().send(p);
	}

	public void setTargetAddress(InetAddress targetAddress) {
		this.targetAddress = targetAddress;
	}
}
