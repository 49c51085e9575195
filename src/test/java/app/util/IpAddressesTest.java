/*
 * Checks IpAddresses: malformed text gives null, and an int address is read lowest byte first, so
 * the low 0x7F becomes the first part and the high 0x01 the last.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IpAddressesTest {

    @Test
    public void parsesTheConsoleAddressAndRejectsMalformedText() {
        assertEquals("127.0.0.1", IpAddresses.parse("127.0.0.1").getHostAddress());
        assertNull(IpAddresses.parse("127.0.1"));
        assertNull(IpAddresses.parse("127.0.0.x"));
        assertNull(IpAddresses.parse(""));
    }

    @Test
    public void readsTheLowestByteFirst() {
        assertEquals("127.0.0.1", IpAddresses.fromInt(0x0100007F).getHostAddress());
    }
}
