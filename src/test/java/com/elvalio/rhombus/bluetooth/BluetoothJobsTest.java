/*
 * Robolectric tests of the Bluetooth LE work that RSBridge does for JavaScript: scanning for
 * cameras, and a secure link to one that is set up with a shared secret and carries commands.
 * host.Camera simulates a camera on the shadow adapter, and ReactHost records every event sent to
 * JavaScript. So each test calls the bridge, lets the camera advertise or answer, and reads the
 * events back as text. Scanning needs coarse location permission and an enabled adapter.
 */
package com.elvalio.rhombus.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.elvalio.rhombus.BridgeModule;
import com.lornera.android.secure.BLEVariableLengthMessageType;

import java.util.Base64;

import host.Camera;
import host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * The bridge gets this secret Base64-encoded and the simulated camera gets it as raw bytes; a
     * camera holding a different value must fail the link.
     */
    private static final byte[] SECRET = "0123456789abcdef".getBytes();
    private static final String SECRET_BASE64 = Base64.getEncoder().encodeToString(SECRET);

    private ReactHost host;
    private BridgeModule bridge;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ReactHost(activity);
        bridge = host.module("RSBridge");
    }

    private static ShadowBluetoothLeScanner scanner() {
        // The shadow of the default adapter's LE scanner, through which the test reaches the scan
        // callbacks the bridge registered.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanListsEachCameraOnce() throws Exception {
        Camera unregistered = new Camera("AA:00:00:00:00:01", "R2-0001", false, SECRET);
        Camera registered = new Camera("AA:00:00:00:00:02", null, true, SECRET);
        bridge.bluetoothStartScan();
        // The same camera is seen at -40 and again at -45; the list must keep one entry for it,
        // with the later strength.
        unregistered.advertise(-40);
        registered.advertise(-60);
        unregistered.advertise(-45);
        // A device at the strongest signal, -30, whose advertisement is not a camera's, must not
        // enter the list.
        scanner().getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("BB:00:00:00:00:09"), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -30, 0));

        // Each update carries the whole list, so the last line shows every camera seen so far.
        String last = host.lines().get(host.lines().size() - 1);
        assertTrue(last, last.startsWith("event BluetoothListUpdate"));
        assertTrue(last, last.contains("name=R2-0001") && last.contains("rssi=-45") && last.contains("registered=false"));
        // The registered camera advertises without a name and appears under its address as the
        // key, with productId 1.
        assertTrue(last, last.contains("key=AA:00:00:00:00:02") && last.contains("registered=true") && last.contains("productId=1"));
        assertFalse(last, last.contains("BB:00:00:00:00:09") || last.contains("rssi=-40"));

        bridge.bluetoothStopScan();
        // Stopping must unregister the callback from the scanner.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void scanFailsWithBluetoothOffAndAsksForPermission() throws Exception {
        // With location permission denied, the bridge asks the activity for it instead of
        // scanning.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.bluetoothStartScan();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        bridge.bluetoothStopScan();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission granted but the adapter off, scanning fails at once with an event, and
        // so does a link connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        bridge.bluetoothStartScan();
        assertEquals("event BluetoothListFail {reason=BLE disabled - not scanning}", host.await("BluetoothListFail", 1000));
        bridge.bluetoothLinkConnect("AA:00:00:00:00:03", SECRET_BASE64);
        assertTrue(host.await("BluetoothLinkFail", 1000).contains("reason=BLE adapter disabled or missing"));
    }

    /**
     * Creates a camera with the given secret and asks the bridge to link using the shared secret.
     * It then lets the camera advertise at -50 and waits up to 5 s for progress step 8.
     */
    private Camera connect(byte[] cameraSecret) throws Exception {
        Camera camera = new Camera("AA:00:00:00:00:03", "R2-0003", false, cameraSecret);
        bridge.bluetoothLinkConnect("AA:00:00:00:00:03", SECRET_BASE64);
        camera.advertise(-50);
        host.await("currentStep=8", 5000);
        return camera;
    }

    @Test
    public void linkConnectsSecurelyAndRunsCommands() throws Exception {
        connect(SECRET);
        StringBuilder steps = new StringBuilder();
        for (String line : host.lines()) {
            if (line.startsWith("event BluetoothLinkConnectProgress")) {
                // Keeps only the step number of each progress event, so the steps seen end up
                // joined in order.
                steps.append(line.replaceAll(".*currentStep=(\\d+).*", "$1"));
            }
        }
        // Progress runs 1, 2, 3, 6, 7, 8, each once; steps 4 and 5 are never reported on this
        // path.
        assertEquals("123678", steps.toString());

        bridge.bluetoothLinkCommand(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_WIFI_CHANGE_REQ.getCode(),
                Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        String response = host.await("BluetoothLinkCommandResponse", 5000);
        // The reply carries code 13 and the body {3, 2, 1} for the {1, 2, 3} sent, so the command
        // went through and the answer came back decoded.
        assertTrue(response, response.contains("code=13") && response.contains("body=" + Base64.getEncoder().encodeToString(new byte[]{3, 2, 1})));

        // A register request with a null body draws an error response, which fails the link; the
        // failure also reports the -50 the camera advertised with.
        bridge.bluetoothLinkCommand(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_REGISTER_REQ.getCode(), null);
        String failure = host.await("BluetoothLinkFail", 5000);
        assertTrue(failure, failure.contains("reason=Peripheral error response") && failure.contains("rssi=-50"));
    }

    @Test
    public void wrongSecretFailsTheLinkAndDisconnectEndsEvents() throws Exception {
        // The camera holds a different secret from the one the bridge sends.
        Camera camera = connect("fedcba9876543210".getBytes());
        bridge.bluetoothLinkCommand(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_BLINK_LED_REQ.getCode(), "");
        // With mismatched secrets the first command makes the camera drop the connection, which
        // reaches JavaScript as a link failure.
        assertTrue(camera.disconnected);
        assertTrue(host.await("BluetoothLinkFail", 5000).contains("reason=Device disconnect"));

        connect(SECRET);
        int before = host.lines().size();
        bridge.bluetoothLinkDisconnect();
        bridge.bluetoothLinkCommand(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_BLINK_LED_REQ.getCode(), "");
        // After an explicit disconnect, a command sends nothing and adds no event line.
        assertEquals(before, host.lines().size());
    }
}
