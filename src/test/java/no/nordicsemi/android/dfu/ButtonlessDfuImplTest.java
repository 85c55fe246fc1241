/*
 * Robolectric tests that run a buttonless DFU action through DfuBaseService.start against a
 * simulated host.Camera. The action name, optional request bytes and the shared secret go in as
 * Intent extras. start returns the result code, 0 on success. The tests read what happened from
 * the service's own log and from the android.util.Log output that ShadowLog captures.
 */
package no.nordicsemi.android.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ButtonlessDfuImplTest {
    private static final byte[] SECRET = "0123456789abcdef".getBytes();

    private static int run(String action, byte[] requestBytes, DfuBaseService service) throws Exception {
        // A fresh simulated camera for each run, holding the same SECRET that the intent passes,
        // so both ends of the secure channel share it.
        Camera camera = new Camera("AA:00:00:00:00:05", "R2-0005", true, SECRET);
        Intent intent = new Intent()
                .putExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_ACTION", action)
                .putExtra("com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_REQUEST_BYTES", requestBytes)
                .putExtra(BaseButtonlessDfuImpl.EXTRA_RHOMBUS_SECRET, SECRET);
        // Runs the action to its end and returns its code.
        return service.start(camera.device, intent);
    }

    private static boolean logged(String text) {
        // ShadowLog keeps every android.util.Log call made during the test, which is where logi
        // and loge in the DFU code write.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ledBlinkGetsItsResponseAndFinishes() throws Exception {
        DfuBaseService service = new DfuBaseService(RuntimeEnvironment.getApplication());
        assertEquals(0, run("LedBlink", null, service));
        // The service's own log shows that the action was written to the camera.
        assertTrue(service.getLog().contains("LedBlink sent"));
        assertTrue(logged("Response received (Type = 3, Len = 0)"));
    }

    @Test
    public void getDiagnosticsParsesJsonAndBeacon() throws Exception {
        assertEquals(0, run("GetDiagnostics", null, new DfuBaseService(RuntimeEnvironment.getApplication())));
        assertTrue(logged("Got diagnostics JSON"));
        assertTrue(logged("Parsed CameraBeacon"));
        assertTrue(logged("_ipAddress=10.0.0.7"));
    }

    @Test
    public void errorResponseTerminatesWithRemoteError() throws Exception {
        DfuBaseService service = new DfuBaseService(RuntimeEnvironment.getApplication());
        // 16 | 0x800 is 0x810, and ERROR_REMOTE_MASK is ORed on top; the log names code 16 as
        // UNKNOWN.
        assertEquals(16 | 0x800 | DfuBaseService.ERROR_REMOTE_MASK, run("Registration", new byte[0], service));
        assertTrue(service.getLog().contains("Remote DFU error: UNKNOWN (16)"));
    }
}
