/*
 * Turns a compact diagnostic JSON object into four boolean flags, read once at construction, and
 * keeps the source object public alongside them.
 */
package com.elvalio.rhombus.bluetooth;

import android.util.Log;

import org.json.JSONObject;

public class BluetoothDiagnostic {
    private static final String TAG = "BluetoothDiagnostic";
    public final JSONObject shorthandJson;
    public final boolean hardwareAgentConnected;
    public final boolean registeredNow;
    public final boolean registrationFailed;
    public final boolean registrationInProgress;

    BluetoothDiagnostic(JSONObject shorthandJson) {
        this.shorthandJson = shorthandJson;
        this.hardwareAgentConnected = getBoolean(shorthandJson, "hw");
        this.registeredNow = getBoolean(shorthandJson, "rn");
        this.registrationFailed = getBoolean(shorthandJson, "rf");
        this.registrationInProgress = getBoolean(shorthandJson, "rp");
    }

    /**
     * A flag is true only when the key holds the integer 1. A missing key, an unreadable value or
     * a null object is caught, logged and left false, so construction does not throw.
     */
    private static boolean getBoolean(JSONObject shorthand, String key) {
        boolean value = false;
        try {
            value = shorthand.getInt(key) == 1;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get diagnostic key:" + key);
        }
        return value;
    }
}
