/*
 * Encodes an OSC bundle: the "#bundle" tag, a 64-bit NTP time tag, then each contained packet
 * preceded by the length of its encoded bytes. Packets are collected in a list through the
 * constructors or addPacket. write is reached through the OscPacket encoding path, and it asks
 * each child for its own bytes.
 */
package osc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import osc.codec.OscWriter;

public class OscBundle extends OscPacket {

	public static final BigInteger NTP_OFFSET = new BigInteger("2208988800");
	public static final Date EPOCH = new Date(0);
	private List<OscPacket> packets;

	private Date timestamp;

	public OscBundle() {
		this(EPOCH);
	}

	@Override
	protected void write(OscWriter writer) {
		writer.writeString("#bundle");
		writeTimestamp(writer);
		for (OscPacket packet : this.packets) {
			byte[] packetBytes = packet.getBytes();
			writer.writeInt(packetBytes.length);
			writer.writeBytes(packetBytes);
		}
		this.bytes = writer.toBytes();
	}

	public void addPacket(OscPacket p) {
		packets.add(p);
	}

	protected void writeTimestamp(OscWriter writer) {
		// A null timestamp, or the EPOCH instance itself (compared by identity), is written as
		// seconds 0 and fraction 1, the OSC time tag for "immediately".
		if (this.timestamp == null || this.timestamp == EPOCH) {
			writer.writeInt(0);
			writer.writeInt(1);
		} else {
			long time = timestamp.getTime();
			long ntpOffset = NTP_OFFSET.longValue();
			long numberOfSeconds = time / 1000L + ntpOffset;
			// Milliseconds become NTP seconds since 1900 plus a 32-bit fraction. For a time of
			// 1500 ms, seconds = 1 + 2208988800 and fraction = 500 * 2^32 / 1000 = 2147483648, and
			// each is written as its low 32 bits.
			long numberOfFraction = time % 1000L * 0x100000000L / 1000L;
			writer.writeInt((int) numberOfSeconds);
			writer.writeInt((int) numberOfFraction);

		}

	}

	public OscPacket[] getPackets() {
		OscPacket[] array = new OscPacket[this.packets.size()];
		// to array
		this.packets.toArray(array);
		return array;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public OscBundle(Date timestamp) {
		this((Collection<OscPacket>) null, timestamp);
	}

	public OscBundle(Collection<OscPacket> packets, Date timestamp) {
		if (packets == null) {
			this.packets = new LinkedList<OscPacket>();
		} else {
			this.packets = new ArrayList<OscPacket>(packets);
		}
		this.timestamp = timestamp;
		initialize();
	}
}
