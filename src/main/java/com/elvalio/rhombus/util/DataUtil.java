/*
 * Base64 helpers that also accept the URL-safe alphabet, plus a splitter that cuts a byte array
 * into fixed-size pieces.
 */
package com.elvalio.rhombus.util;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;

public class DataUtil {
    public static byte[] base64DecodeSafe(String data) {
        if (data == null || data.length() == 0) {
            return null;
        }

        // Maps '-' and '_' to '+' and '/' so the standard decoder accepts URL-safe input; neither
        // character is special in the regex.
        String safeData = data.replaceAll("-", "+").replaceAll("_", "/");

        return Base64.decode(safeData, Base64.DEFAULT);
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static ArrayList<byte[]> chunkData(byte[] data, int size) {
        ArrayList<byte[]> chunkedData = new ArrayList<>();
        // The last piece may be shorter, e.g. 10 bytes with size 4 give 4, 4 and 2; an empty array
        // gives an empty list.
        for (int i = 0; i < data.length; i += size) {
            chunkedData.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return chunkedData;
    }
}
