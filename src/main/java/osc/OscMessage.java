/*
 * Encodes an OSC message as its address string, then a ',' that starts the type tags, then the
 * argument data written by OscWriter. Arguments are kept in a list filled through the constructors
 * or addArgument, and write is driven by the OscPacket encoding path.
 */
package osc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import osc.codec.OscWriter;

public class OscMessage extends OscPacket {

	private List<Object> arguments;

	private String address;

	public OscMessage() {
		arguments = new LinkedList<Object>();
	}

	@Override
	protected void write(OscWriter writer) {
		writeAddress(writer);
		writeArguments(writer);
		this.bytes = writer.toBytes();
	}

	public void addArgument(Object o) {
		this.arguments.add(o);
	}

	protected void writeAddress(OscWriter writer) {
		writer.writeString(this.address);
	}

	protected void writeArguments(OscWriter writer) {
		writer.writeChar(',');

		if (arguments == null)
			return;
		writer.writeList(arguments);

		for (Object argument : arguments) {
			writer.writeObject(argument);

		}
	}

	public String getAddress() {
		return address;
	}

	public Object[] getArguments() {
		return arguments.toArray();
	}

	public void setAddress(String addr) {
		this.address = addr;
	}

	public OscMessage(String address) {
		this(address, null);
	}

	/**
	 * A null collection gives an empty list; otherwise the arguments are copied, so later changes
	 * to the caller's collection do not reach this message.
	 */
	public OscMessage(String address, Collection<Object> arguments) {
		this.address = address;
		if (arguments == null) {
			this.arguments = new LinkedList<Object>();
		} else {
			this.arguments = new ArrayList<Object>(arguments);
		}
		initialize();
	}
}
