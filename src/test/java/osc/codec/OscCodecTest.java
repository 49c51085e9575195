/*
 * Checks the OSC byte form in both directions. OscMessage and OscBundle encode with getBytes.
 * OscParser decodes a buffer up to a given length and returns null for input it cannot read.
 * OscDispatcher hands each message of a parsed packet to the listener registered for its address.
 */
package osc.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import osc.OscBundle;
import osc.OscMessage;
import osc.OscPacket;

public class OscCodecTest {

    private static OscMessage message(String address, Object... args) {
        return new OscMessage(address, Arrays.asList(args));
    }

    @Test
    public void encodesAnEmptyMessageAsOsc10() {
        // "/info" is 5 bytes padded with 3 zeros to 8, and the type tag "," is padded to 4, giving
        // 12 bytes with no arguments.
        byte[] expected = "/info\0\0\0,\0\0\0".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(expected, new OscMessage("/info").getBytes());
    }

    @Test
    public void messageWithIntFloatStringBlobSurvivesTheRoundTrip() {
        // Five bytes, so the blob needs padding, and 0x80 checks a byte with the top bit set.
        byte[] blob = {(byte) 0x80, 0x00, 0x01, 0x00, 0x7f};
        byte[] bytes = message("/bsub_x_u1", 42, 0.75f, "Voc", blob).getBytes();
        // Every OSC element is padded to a multiple of 4 bytes, so the whole message is too.
        assertEquals(0, bytes.length % 4);

        OscMessage parsed = (OscMessage) new OscParser().parse(bytes, bytes.length);
        assertEquals("/bsub_x_u1", parsed.getAddress());
        Object[] args = parsed.getArguments();
        assertEquals(4, args.length);
        assertEquals(42, args[0]);
        assertEquals(0.75f, args[1]);
        assertEquals("Voc", args[2]);
        assertArrayEquals(blob, (byte[]) args[3]);
    }

    @Test
    public void bundleIsParsedAndDispatchedElementWise() {
        List<OscPacket> packets = new ArrayList<OscPacket>();
        packets.add(message("/a", 1));
        packets.add(message("/b", "x"));
        byte[] bytes = new OscBundle(packets, OscBundle.EPOCH).getBytes();
        // Trailing bytes beyond len must be ignored (the receive buffer is reused).
        byte[] buffer = Arrays.copyOf(bytes, bytes.length + 16);

        OscPacket parsed = new OscParser().parse(buffer, bytes.length);
        assertTrue(parsed instanceof OscBundle);
        assertEquals(2, ((OscBundle) parsed).getPackets().length);

        final List<Object> seen = new ArrayList<Object>();
        OscDispatcher dispatcher = new OscDispatcher();
        // The /a listener throws, yet /b still receives its message, so one failing listener does
        // not stop the rest of the bundle.
        dispatcher.register("/a", (time, m) -> { throw new IllegalStateException("faulty listener"); });
        dispatcher.register("/b", (time, m) -> seen.add(m.getArguments()[0]));
        dispatcher.dispatch(parsed);
        // A null packet, which the parser returns for bad input, is dispatched without an
        // exception.
        dispatcher.dispatch(null);
        assertEquals(Arrays.<Object>asList("x"), seen);
    }

    @Test
    public void badInputGivesNull() {
        OscParser parser = new OscParser();
        byte[] good = message("/x", 7, "abc").getBytes();
        // Dropping the last 4 bytes removes the padded "abc" argument that the type tag promises.
        assertNull(parser.parse(good, good.length - 4));               // truncated
        assertNull(parser.parse(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8)); // not OSC
        assertNull(parser.parse(new byte[0], 0));
        // "q" is not a type tag the parser knows.
        byte[] badTag = "/x\0\0,q\0\0".getBytes(StandardCharsets.US_ASCII);
        assertNull(parser.parse(badTag, badTag.length));
        byte[] hugeBlob = message("/x", new byte[4]).getBytes();
        // The message is "/x" (4 bytes), ",b" (4), the blob size (4) and 4 data bytes, 16 in all.
        // Index 11 is the size's low byte, so the size reads 100 with only 4 bytes left.
        hugeBlob[hugeBlob.length - 5] = 100;                           // blob size beyond the data
        assertNull(parser.parse(hugeBlob, hugeBlob.length));
    }
}
