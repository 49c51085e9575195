/*
 * Decodes by moving one cursor: parse sets the cursor fields, and parseMessage and parseBundle
 * read through readInt, readString and readBlob. Each of these advances pos and checks it against
 * end. A bundle parses each element with parsePacket, which narrows end to that element, and the
 * bundle restores its own end afterwards. Because the cursor is shared, one instance must not
 * parse on two threads at once.
 */
package osc.codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import osc.OscBundle;
import osc.OscMessage;
import osc.OscPacket;

/**
 * OSC 1.0 decoder for messages (arguments i, f, s, b) and bundles. Malformed input gives null,
 * never an exception, because the receive loop must go on.
 */
public class OscParser {

	private static final String BUNDLE = "#bundle";

	/** Thrown inside the parser for malformed input; parse turns it into null. */
	private static class MalformedException extends Exception {
	}

	private byte[] data;
	private int pos;
	private int end;

	/**
	 * @return the message or bundle held in the first len bytes of buf, or null if they are not
	 *         valid OSC
	 */
	public OscPacket parse(byte[] buf, int len) {
		if (buf == null || len < 0 || len > buf.length) {
			return null;
		}
		try {
			return parsePacket(buf, 0, len);
		} catch (MalformedException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private OscPacket parsePacket(byte[] buf, int start, int stop) throws MalformedException {
		data = buf;
		pos = start;
		end = stop;
		// An element must be at least 4 bytes long and must end in the same 4-byte phase it starts
		// in: start 16 with stop 28 passes, stop 30 fails.
		if (stop - start < 4 || stop % 4 != start % 4) {
			throw new MalformedException();
		}
		if (buf[start] == '#') {
			return parseBundle();
		}
		if (buf[start] != '/') {
			throw new MalformedException();
		}
		return parseMessage();
	}

	private OscMessage parseMessage() throws MalformedException {
		String address = readString();
		List<Object> arguments = new ArrayList<Object>();
		// A message that ends right after its address has no type tag string and no arguments.
		if (pos < end) {
			String tags = readString();
			if (tags.length() == 0 || tags.charAt(0) != ',') {
				throw new MalformedException();
			}
			for (int i = 1; i < tags.length(); i++) {
				switch (tags.charAt(i)) {
				case 'i':
					arguments.add(readInt());
					break;
				case 'f':
					arguments.add(Float.intBitsToFloat(readInt()));
					break;
				case 's':
					arguments.add(readString());
					break;
				case 'b':
					arguments.add(readBlob());
					break;
				default:
					throw new MalformedException();
				}
			}
		}
		if (pos != end) {
			throw new MalformedException();
		}
		return new OscMessage(address, arguments);
	}

	private OscBundle parseBundle() throws MalformedException {
		if (!BUNDLE.equals(readString())) {
			throw new MalformedException();
		}
		Date timestamp = readTimeTag();
		List<OscPacket> packets = new ArrayList<OscPacket>();
		while (pos < end) {
			int size = readInt();
			int start = pos;
			// Each element is a 4-byte size followed by that many bytes, and the size must fit in
			// what is left of the enclosing packet.
			if (size < 0 || size > end - start) {
				throw new MalformedException();
			}
			// parsePacket overwrites end with the element's limit, so the bundle's limit is saved
			// here and restored afterwards.
			int outerEnd = end;
			packets.add(parsePacket(data, start, start + size));
			pos = start + size;
			end = outerEnd;
		}
		return new OscBundle(packets, timestamp);
	}

	private Date readTimeTag() throws MalformedException {
		long seconds = readInt() & 0xFFFFFFFFL;
		long fraction = readInt() & 0xFFFFFFFFL;
		// Seconds 0 with fraction 1 is the OSC "immediately" time tag, and it maps to
		// OscBundle.EPOCH instead of a computed date.
		if (seconds == 0 && fraction == 1) {
			return OscBundle.EPOCH;
		}
		// The fraction counts units of 1/2^32 s, so 0x80000000 adds 500 ms; NTP_OFFSET is
		// subtracted from the seconds before they are scaled to milliseconds.
		long millis = (seconds - OscBundle.NTP_OFFSET.longValue()) * 1000L + fraction * 1000L / 0x100000000L;
		return new Date(millis);
	}

	private int readInt() throws MalformedException {
		if (end - pos < 4) {
			throw new MalformedException();
		}
		int i = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
				| ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
		pos += 4;
		return i;
	}

	private String readString() throws MalformedException {
		int nul = pos;
		while (nul < end && data[nul] != 0) {
			nul++;
		}
		if (nul >= end) {
			throw new MalformedException();
		}
		String s = new String(data, pos, nul - pos, StandardCharsets.UTF_8);
		// Skips the NUL and the padding: "/ab" at pos 0 has its NUL at 3, so pos moves to 4, while
		// "/abc" moves to 8.
		pos = align(nul + 1);
		return s;
	}

	private byte[] readBlob() throws MalformedException {
		int size = readInt();
		if (size < 0 || size > end - pos) {
			throw new MalformedException();
		}
		byte[] blob = new byte[size];
		System.arraycopy(data, pos, blob, 0, size);
		pos = align(pos + size);
		return blob;
	}

	private int align(int p) throws MalformedException {
		// Rounds up to a multiple of 4 (5 becomes 8, 8 stays 8); padding that would reach past end
		// is malformed.
		int aligned = (p + 3) & ~3;
		if (aligned > end) {
			throw new MalformedException();
		}
		return aligned;
	}
}
