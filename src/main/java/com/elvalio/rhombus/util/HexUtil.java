package com.elvalio.rhombus.util;

import org.spongycastle.util.encoders.Hex;

public class HexUtil {
    /**
     * Two lower-case hex digits per byte, no separators, by the encoder WpaPskUtil also uses.
     */
    public static String bytesToHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}
