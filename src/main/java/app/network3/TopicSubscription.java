package app.network3;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import app.wifi.stub.ServiceSendException;
import appcore.AppComponents;
import app.network2.DeviceConnection.ConnectionStatus;
import osc.OscMessage;
import osc.handler.FloatParameterListener;
import wifi.ConnectivityTracker;

/**
 * Keeps one OSC address with its values; while active it also registers a listener and sends
 * empty-argument queries.
 */
public class TopicSubscription {
	
	/* values sent with the address */
	final Collection<Object> values = new ArrayList<Object>();
	/* if set, the listeners are registered and empty queries are sent as well */
	boolean active = false;
	/* set once the listeners have been registered */
	boolean subscribed = false;
	/* the handler for the topic */
	FloatParameterListener handler = null;
	/* optional second address */
	String secondaryAddress = null;
	/* main topic address*/
	String address;

	public TopicSubscription(String address) {
		super();
		this.address = address;
	}
	
	private void resubscribe() {
		// Nothing is sent or kept for later while the device is not connected.
		if (ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == ConnectionStatus.CONNECTED) {
			try {
				/* send single network packet */
				SocketManager.getInstance().getLocalSender().send(new OscMessage(this.address, this.values));
				/* monitoring active ... */
				if (this.active) {
					// The subscribed flag keeps the listener from being registered again on every
					// send; one handler serves both addresses.
					if (!this.subscribed) {
						if (this.handler == null) {	
							this.handler = new FloatParameterListener(AppComponents.getInstance());
						}
						
						SocketManager.getInstance().getLocalFramer().addListener(this.address, this.handler);
						if (this.secondaryAddress != null) {
							SocketManager.getInstance().getLocalFramer().addListener(this.secondaryAddress, this.handler);
						}
						this.subscribed = true;
					}
					
					// These messages carry no arguments, unlike the first send, which carries the
					// stored values.
					if (this.secondaryAddress != null) {
						SocketManager.getInstance().getLocalSender().send(new OscMessage(this.secondaryAddress, Collections.emptySet()));
					}
					SocketManager.getInstance().getLocalSender().send(new OscMessage(this.address, Collections.emptySet()));
				}
			} catch (SocketException se) {
				//zaloguj, inac sa nic nedeje
				se.printStackTrace();
			} catch (ServiceSendException se) {
				se.printStackTrace();
			}	
		}
	}
	
	/**
	 * Only stops the registration and the queries; listeners already registered stay until
	 * unsubscribe.
	 */
	public void pause() {
		this.active = false;
	}
	
	public void unsubscribe() {
		try {
			SocketManager.getInstance().getLocalFramer().removeListener(this.address);
			if (this.secondaryAddress != null) {
				SocketManager.getInstance().getLocalFramer().removeListener(this.secondaryAddress);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		// Reset even if removal failed, so the next active send registers again.
		this.subscribed = false;
	}
	
	public TopicSubscription() {
		this("");
	}
	
	/* changes the address and the value, then sends again */
	public void retarget(String address, Object arg) {
		if (this.subscribed) {
			unsubscribe();
		}
		this.address = address;
		this.values.clear();
		this.values.add(arg);  /* resets all values to one */
		resubscribe();
	}
	
	public void update(Object arg) {
		// Skipped after setAddress(null); the no-argument constructor uses an empty address, which
		// still sends.
		if (this.address != null) {
			this.values.clear();
			this.values.add(arg);
			resubscribe();
		}
	}

	/* changes the address; the registered listeners are removed first */
	public void setAddress(String address) {
		// Listeners are removed only when a handler exists and the new address is non-null.
		if (address != null) {
			if (this.handler != null) {
				unsubscribe();
			}
		}
		
		/* the second address is cleared */
		this.address = address;
		this.secondaryAddress = null;
	}

	public void setAddresses(String address, String secondaryAddress) {
		setAddress(address);
		
		// Must come after setAddress, which clears the second address.
		this.secondaryAddress = secondaryAddress;
	}
}
