/*
 * getBytes calls encode, which gives a fresh OscWriter to the subclass's write method; write must
 * store its result in bytes.
 */
package osc;

import osc.codec.OscWriter;

public abstract class OscPacket {

	private boolean encoded;
	protected byte[] bytes;

	protected void encode() {
		OscWriter writer = new OscWriter();
		write(writer);
	}

	public byte[] getBytes() {
		if (!this.encoded) {
			encode();
		}
		return this.bytes;
	}

	protected abstract void write(OscWriter writer);

	protected void initialize() {
	}
}
