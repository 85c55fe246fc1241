/*
 * Checks that BluetoothDiagnostic reads its flags from shorthand JSON keys. The value 1 sets
 * hardwareAgentConnected, while the value 2, a string value and a missing key each leave their
 * flag false.
 */
package com.elvalio.rhombus.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiagnosticTest {
    @Test
    public void readsFlagsFromShorthandJson() throws Exception {
        BluetoothDiagnostic diagnostic = new BluetoothDiagnostic(new JSONObject("{\"hw\":1,\"rn\":2,\"rf\":\"x\"}"));
        assertTrue(diagnostic.hardwareAgentConnected);
        assertFalse(diagnostic.registeredNow);
        assertFalse(diagnostic.registrationFailed);
        assertFalse(diagnostic.registrationInProgress);
    }
}
