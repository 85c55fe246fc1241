/*
 * Renders a byte range as a hex dump. Each output line holds up to bytesPerLine bytes as uppercase
 * hex pairs, right-padded to a fixed width and followed by the same bytes as printable ASCII, with
 * dots for everything else. The shorter overloads default to the whole array and sixteen bytes per
 * line.
 */
package com.lornera.android.secure;

import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

public class HexAsciiString {

    public static String dump(byte[] bytes) {
        return dump(bytes, 16);
    }
    public static String dump(byte[] bytes, int bytesPerLine) {
        return dump(bytes, 0, bytes.length, bytesPerLine);
    }
    public static String dump(byte[] bytes, int offset, int length, int bytesPerLine) {

        StringBuilder result = new StringBuilder();

        StringBuilder hexBuilder = new StringBuilder();
        StringBuilder asciiBuilder = new StringBuilder();

        // Each byte takes three columns ("XX ") and four spacer columns follow, so with 16 bytes
        // per line the ASCII text starts at column 52, even on a short last line.
        int totalTake = (bytesPerLine * 3) + 4;

        int i = 0;
        for ( ; i < length; i++) {
            byte b = bytes[offset + i];

            hexBuilder.append(String.format("%02X ", b));

            // Casting a negative byte gives a non-ASCII char, so bytes 0x80 and above print as
            // dots.
            char c = (char)b;
            if (CharUtils.isAsciiPrintable(c)) {
                asciiBuilder.append(c);
            } else {
                asciiBuilder.append(".");
            }

            // bytesPerLine must be positive, since the modulo here would throw on zero.
            if (((i + 1) % bytesPerLine) == 0) {
                String hexValue = hexBuilder.toString();
                hexValue = StringUtils.rightPad(hexValue, totalTake);
                result.append(hexValue);

                String asciiValue = asciiBuilder.toString();
                result.append(asciiValue);

                hexBuilder.setLength(0);
                asciiBuilder.setLength(0);

                result.append("\n");
            }
        }

        // Flushes a trailing partial line. An exact multiple was already flushed in the loop, and
        // a length of zero returns an empty string.
        if ((length % bytesPerLine) != 0) {
            String hexValue = hexBuilder.toString();
            hexValue = StringUtils.rightPad(hexValue, totalTake);
            result.append(hexValue);

            String asciiValue = asciiBuilder.toString();
            result.append(asciiValue);

            hexBuilder.setLength(0);
            asciiBuilder.setLength(0);

            result.append("\n");
        }

        return result.toString();
    }
}
