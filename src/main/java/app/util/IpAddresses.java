/*
 * Converts IPv4 addresses between a packed int, dotted text and InetAddress, returning null on bad
 * input instead of throwing.
 */
package app.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP地址转换与校验工具
 */
public final class IpAddresses {

    public static InetAddress fromInt(int intIp) {
        // Lowest byte comes first, e.g. 0x0100007F gives 127.0.0.1.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int shift = i * 8;
            bytes[i] = (byte) ((intIp >> shift) & 0xFF);
        }
        return fromBytes(bytes);
    }

    public static InetAddress parse(String stringIp) {
        // Returns null for null or empty text, for text that doesn't split into exactly four
        // parts, and for a non-numeric part or one outside 0..255.
        if (stringIp == null || stringIp.length() == 0) {
            return null;
        }
        // The regex escapes the dot; String.split drops trailing empty parts, so a single trailing
        // dot still yields four parts.
        String[] parts = stringIp.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    return null;
                }
                bytes[i] = (byte) (part & 0xFF);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return fromBytes(bytes);
    }

    private static InetAddress fromBytes(byte[] bytes) {
        try {
            // A four-byte array never triggers UnknownHostException; null is returned only on that
            // exception.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
