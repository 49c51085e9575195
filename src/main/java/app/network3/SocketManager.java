/*
 * Manages two UDP sockets, each with an OscReceiver and an OscSender on port 10024. The shared set
 * lives in static fields and targets an address the caller supplies. The local set belongs to the
 * instance and targets the device connection's IP. The getters open their set lazily and reuse it
 * while it is complete and open. Otherwise they flush the sender, stop the receiver, close the
 * socket and create new ones. The close methods do the same release and then null the fields.
 */
package app.network3;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import app.wifi.stub.SendTimeoutException;
import osc.OscReceiver;
import osc.OscSender;
import wifi.ConnectivityTracker;

public class SocketManager {

	/**
	 * Eager singleton; the constructor is private.
	 */
	static SocketManager INSTANCE = new SocketManager();
	
	/* shared among transport */
	private static DatagramSocket sharedSocket = null;
	private static OscReceiver sharedFramer = null;
	private static OscSender sharedSender = null;
	private static InetAddress sharedAddress = null;
	
	/* local socket */
	private DatagramSocket localSocket = null;
	private OscReceiver localFramer = null;
	private OscSender localSender = null;
	
	private SocketManager() {
		
	}
	public static SocketManager getInstance() {
		return INSTANCE;
	}
	
	public static InetAddress getSharedAddress() {
		return sharedAddress;
	}
	
	private void releaseLocal() {
		if (this.localSender != null) {
			try {
				// A send timeout during flush is ignored so the release can go on to stop the
				// receiver.
				this.localSender.flush();
			} catch (SendTimeoutException e) {
				// ignored
			}
		}
		
		if (this.localFramer != null) {
			if (this.localFramer.isRunning()) {
				this.localFramer.stop();
			}
		}
	}
	
	private void releaseShared() {
		if (sharedSender != null) {
			try {
				sharedSender.flush();
			} catch (SendTimeoutException e) {
				// ignored
			}
		}
		
		if (sharedFramer != null) {
			if (sharedFramer.isRunning()) {
				sharedFramer.stop();
			}
		}
	}
	
	public void closeShared() {
		releaseShared();
		
		if (sharedSocket != null) {
			if (!sharedSocket.isClosed()) {
				sharedSocket.getLocalPort();
				sharedSocket.close();
			}
			sharedSocket = null;
		}
		
		sharedFramer = null;
		sharedSender = null;
	}
	
	public void closeLocal() {
		releaseLocal();
		
		if (this.localSocket != null) {
			if (!this.localSocket.isClosed()) {
				this.localSocket.getLocalPort();
				this.localSocket.close();
			}
			this.localSocket = null;
		}

		this.localFramer = null;
		this.localSender = null;
	}
	
	
	private void openShared(InetAddress address) throws SocketException {
		// A null address means the one stored by the last connectSharedSender call.
		if (address == null) {
			address = sharedAddress;
		}
		
		// Reuses the shared set only if all three objects exist, the socket is open and the
		// address is unchanged.
		if (sharedSocket != null && sharedFramer != null && sharedSender != null && !sharedSocket.isClosed() && sharedAddress != null && sharedAddress.equals(address)) {
			//uz je otvorene pre tuto adresu, netreba otvarat znova
			return;
		} else {
			releaseShared();		
		}
		
		if (sharedSocket != null && !sharedSocket.isClosed()) {
			sharedSocket.getLocalPort();
			sharedSocket.close();
		}
		
		// The receiver and sender share one socket on an ephemeral local port, so replies to
		// packets sent from it reach the receiver.
		sharedSocket = new DatagramSocket();
		sharedSocket.getLocalPort();
		sharedFramer = new OscReceiver(sharedSocket, 10024);
		sharedSender = new OscSender(sharedSocket, address, 10024);
		sharedSender.createSender();
		sharedFramer.start();
	}

	private void openLocal() throws SocketException {
		// Rebuilds if any of the three objects is missing or the socket is closed.
		if (this.localSocket == null || this.localFramer == null || this.localSender == null || this.localSocket.isClosed()) {
			releaseLocal();
		} else {
			//socket, framer aj sender su v poriadku
			return;
		}
	
		if (this.localSocket != null && !this.localSocket.isClosed()) {
			this.localSocket.getLocalPort();
			this.localSocket.close();
		}
	
		this.localSocket = new DatagramSocket();
		this.localSocket.getLocalPort();
		this.localFramer = new OscReceiver(this.localSocket, 10024);
		this.localSender = new OscSender(this.localSocket, ConnectivityTracker.getInstance().getDeviceConnection().getIpAddress(), 10024);
		this.localSender.createSender();
		this.localFramer.start();
	}

	public OscReceiver getSharedFramer() throws SocketException {
		openShared(null);
		return sharedFramer;
	}
	
	public OscSender connectSharedSender(InetAddress address) throws SocketException {
		openShared(address);
		// Stored after opening so later getSharedFramer calls, which pass null, compare against
		// this address.
		sharedAddress = address;
		return sharedSender;	
	}
	
	public OscReceiver getLocalFramer() throws SocketException {
		openLocal();
		return this.localFramer;
	}

	public OscSender getLocalSender() throws SocketException {
		openLocal();
		// Re-targets on every call so sends go to the device connection's current IP.
		this.localSender.setTargetAddress(ConnectivityTracker.getInstance().getDeviceConnection().getIpAddress());
		return this.localSender;
	}
}
