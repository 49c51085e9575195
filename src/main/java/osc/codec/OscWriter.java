/*
 * Appends OSC fields to one growing ByteArrayOutputStream, and toBytes copies out everything
 * written so far. Padding is computed from the total stream size, so alignment holds only while
 * every earlier field ended on a 4-byte boundary. writeChar and writeBytes do not pad by
 * themselves.
 */
package osc.codec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * OSC 1.0 encoder: big-endian 32-bit ints and floats, NUL-terminated strings and size-prefixed
 * blobs, each padded to a multiple of 4 bytes.
 */
public class OscWriter {

	private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	/** Writes the string, its terminating NUL and the padding up to the next 4-byte boundary. */
	public void writeString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		stream.write(b, 0, b.length);
		stream.write(0);
		pad();
	}

	/** Writes a big-endian 32-bit integer. */
	public void writeInt(int i) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shift emits one
		// byte, highest byte first.
		stream.write(i >>> 24);
		stream.write(i >>> 16);
		stream.write(i >>> 8);
		stream.write(i);
	}

	/** Writes the bytes as they are, without size or padding. */
	public void writeBytes(byte[] bytes) {
		stream.write(bytes, 0, bytes.length);
	}

	/** Writes one raw byte. */
	public void writeChar(char c) {
		// Only the low byte of c is written, so the upper bits of any character above 0xFF are
		// dropped.
		stream.write((byte) c);
	}

	/** Writes the type tags of the arguments (after the leading ','), then NUL and padding. */
	public void writeList(List<Object> arguments) {
		for (Object argument : arguments) {
			stream.write(typeTag(argument));
		}
		stream.write(0);
		pad();
	}

	/** Writes one argument: Integer, Float, String or byte[] (blob). */
	public void writeObject(Object o) {
		if (o instanceof Integer) {
			writeInt((Integer) o);
		} else if (o instanceof Float) {
			// A float is written as its IEEE 754 bit pattern, which OscParser turns back with
			// Float.intBitsToFloat.
			writeInt(Float.floatToIntBits((Float) o));
		} else if (o instanceof String) {
			writeString((String) o);
		} else if (o instanceof byte[]) {
			byte[] blob = (byte[]) o;
			writeInt(blob.length);
			writeBytes(blob);
			pad();
		} else {
			throw new IllegalArgumentException("no OSC type for " + o);
		}
	}

	public byte[] toBytes() {
		return stream.toByteArray();
	}

	private static char typeTag(Object o) {
		if (o instanceof Integer) {
			return 'i';
		} else if (o instanceof Float) {
			return 'f';
		} else if (o instanceof String) {
			return 's';
		} else if (o instanceof byte[]) {
			return 'b';
		}
		throw new IllegalArgumentException("no OSC type for " + o);
	}

	private void pad() {
		// For example, a 5-byte string plus its NUL leaves the size at 6, and two zeros bring it
		// to 8.
		while (stream.size() % 4 != 0) {
			stream.write(0);
		}
	}
}
