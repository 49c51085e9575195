/*
 * Routes decoded OSC packets to the listener registered for the exact address. Bundles recurse, so
 * nested messages are routed the same way, and all of them carry one receive time.
 */
package osc.codec;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import osc.OscBundle;
import osc.OscListener;
import osc.OscMessage;
import osc.OscPacket;

/**
 * Hands received packets to the listener registered for the exact message address; one listener
 * per address, a later register replaces the earlier one. Bundles are dispatched element by
 * element. Registration may happen from any thread while the receive thread dispatches.
 */
public class OscDispatcher {

	private final Map<String, OscListener> listeners = new ConcurrentHashMap<String, OscListener>();

	public void register(String address, OscListener listener) {
		listeners.put(address, listener);
	}

	public void remove(String address) {
		listeners.remove(address);
	}

	/** A null packet (unparsable datagram) is ignored. */
	public void dispatch(OscPacket packet) {
		// The time is taken once here, so every message in a bundle gets the same Date; the
		// bundle's own time tag is not used.
		dispatch(packet, new Date());
	}

	private void dispatch(OscPacket packet, Date time) {
		if (packet instanceof OscBundle) {
			for (OscPacket p : ((OscBundle) packet).getPackets()) {
				dispatch(p, time);
			}
		} else if (packet instanceof OscMessage) {
			OscMessage message = (OscMessage) packet;
			// ConcurrentHashMap.get throws on a null key, so such a message is skipped before the
			// lookup.
			if (message.getAddress() == null) {
				return;
			}
			OscListener listener = listeners.get(message.getAddress());
			if (listener != null) {
				try {
					listener.handle(time, message);
				} catch (RuntimeException e) {
					// One faulty listener must not end the receive thread.
					e.printStackTrace();
				}
			}
		}
	}
}
