package com.elvalio.rhombus.util;

public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
