/*
 * Runs one Bluetooth LE scan, started from the constructor, and passes devices that
 * BluetoothDeviceBag accepts to a BluetoothListListener. startScan returns early, reporting
 * through the listener's error method, when the adapter is missing or off or no LE scanner exists.
 * When location permission is missing it only asks for it and returns. Each accepted result is
 * stored in scanResultMap under its key, and the listener then receives the whole set. The same
 * scanCallback instance is used to start and to stop the scan, and scanStartMillis is shared
 * between startScan and the first result so the time to first result is logged once.
 */
package com.elvalio.rhombus.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothListManager {
    private static final String LOG_TAG = "BluetoothListManager";

    /**
     * Request code passed with the permission request, so the activity can match the permission
     * result to this request.
     */
    private static final int REQUEST_PERMISSION_REQ_CODE = 34;

    private final BluetoothListListener listener;
    private final ReactContext reactContext;

    /**
     * One entry per device key; a later result for the same key replaces the earlier one, so the
     * list holds the latest result per device.
     */
    private final Map<String, BluetoothDeviceBag> scanResultMap = new HashMap<>();

    public BluetoothListManager(BluetoothListListener listener, ReactContext reactContext) {
        this.listener = listener;
        this.reactContext = reactContext;
        // Field initializers, including scanCallback and scanStartMillis, run before this call, so
        // startScan can use them; this is the only place startScan is called.
        startScan();
    }

    private void startScan() {
        Log.d(LOG_TAG, "Start scan");
        if (ContextCompat.checkSelfPermission(reactContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Scanning does not start in this call once permission is requested; the method
            // returns without scanning.
            ActivityCompat.requestPermissions(reactContext.getCurrentActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_REQ_CODE);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(LOG_TAG, "BLE scanner not supported on OS prior to Lollipop(21)");
            listener.onBluetoothListError("BLE scanner not supported on OS prior to Lollipop(21)");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.d(LOG_TAG, "BLE disabled - not scanning");
            listener.onBluetoothListError("BLE disabled - not scanning");
            return;
        }

        // Stays 0 when startScan returns early above, so considerScanResult logs no timing in that
        // case.
        scanStartMillis = System.currentTimeMillis();
        Log.d(LOG_TAG, "Start scan " + scanStartMillis);

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            Log.d(LOG_TAG, "BLE scanner not available");
            listener.onBluetoothListError("BLE scanner not available");
            return;
        }

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later this also reports extended advertisements, not only legacy
            // ones.
            scanSettingsBuilder.setLegacy(false);
        }

        // Scan without filters
        List<ScanFilter> filters = new ArrayList<>();

        ScanSettings scanSettings = scanSettingsBuilder.build();

        // The empty filter list means every advertising device reaches considerScanResult, and
        // filtering is done by BluetoothDeviceBag instead.
        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
    }
    /**
     * Kept in a field because stopScan must pass this same instance to stop the scan it started.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            considerScanResult(scanResult);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult scanResult : results) {
                considerScanResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(LOG_TAG, "onScanFailed. Error Code: " + errorCode);
            listener.onBluetoothListError("Scan failed (" + errorCode + ")");
        }
    };

    /**
     * Nonzero only between the start of a scan and its first result; considerScanResult sets it
     * back to 0.
     */
    public long scanStartMillis = 0;

    /**
     * Stop the BLE Scanner. Isn't pause()
     */
    public void stopScan() {
        // stopScan returns without stopping when the adapter is off or has no scanner, and only
        // logs why.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.d(LOG_TAG, "Unable to stop scan - BLE adapter is missing or off");
            return;
        }

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            Log.d(LOG_TAG, "Unable to stop scan - BLE scanner is missing");
            return;
        }

        Log.d(LOG_TAG, "Stopping scan");
        bluetoothLeScanner.stopScan(scanCallback);
    }

    /**
     * Determine if this scan result consists of our Rhombus devices, and if so, add it to the {@code scanResultMap}
     *
     * @param scanResult
     */
    protected void considerScanResult(ScanResult scanResult) {
        // Should only print this the first time
        if (scanStartMillis > 0) {
            // Example: scan started at 1000 and first result arrives at 1250, so "250ms" is logged
            // and the field becomes 0, which stops further logging.
            long elapsed = System.currentTimeMillis() - scanStartMillis;
            Log.d(LOG_TAG, "Time to first result: " + elapsed + "ms");
            scanStartMillis = 0;
        }

        BluetoothDeviceBag deviceBag = BluetoothDeviceBag.tryCreateDeviceBag(scanResult);
        // A null bag means the result is not kept, and the listener is not called for it.
        if (deviceBag == null)
            return;

        Log.d(LOG_TAG, "Found Rhombus device registered:" + deviceBag.isRegistered() + " name:" + deviceBag.getName());
        updateList(deviceBag);
    }

    private void updateList(BluetoothDeviceBag deviceBag) {
        scanResultMap.put(deviceBag.getKey(), deviceBag);
        // values() is a view backed by the map, so the listener sees entries added by later puts
        // through the same collection.
        listener.onBluetoothListUpdate(scanResultMap.values());
    }
}
