// Stand-in for the DFU host service of the modified Nordic DFU library (not served: the published
// library lacks the camera's own actions). It connects to the device, discovers its services and runs
// the intent's action through a buttonless impl, as the library's service does; its log and the
// error it ended with are kept for the caller.
package no.nordicsemi.android.dfu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DfuBaseService {
    private static final String TAG = "DfuBaseService";

    public enum RhombusAction {
        DeviceFirmwareUpgrade, LedBlink, Registration, GetDiagnostics, SetUseDhcp, SetStaticIp, WifiSettings
    }

    public static final int LOG_LEVEL_ERROR = 20;
    public static final int ERROR_MASK = 0x1000;
    public static final int ERROR_DEVICE_DISCONNECTED = ERROR_MASK;
    public static final int ERROR_INVALID_RESPONSE = ERROR_MASK | 0x08;
    public static final int ERROR_REMOTE_MASK = 0x2000;

    private final Context context;
    private final List<String> log = new ArrayList<>();
    BluetoothGatt gatt;
    private BaseButtonlessDfuImpl impl;
    private volatile boolean connected;
    private int error;

    public DfuBaseService(Context context) {
        this.context = context;
    }

    /** Runs the intent's action on the device; the error it ended with, 0 when none. */
    public int start(BluetoothDevice device, Intent intent) throws Exception {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        gatt.connect();
        if (!connected || !gatt.discoverServices()) {
            terminateConnection(gatt, ERROR_DEVICE_DISCONNECTED);
            return error;
        }
        impl = new ButtonlessDfuWithoutBondSharingImpl(intent, this);
        impl.performAction(intent);
        return error;
    }

    public List<String> getLog() {
        return log;
    }

    public void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void sendLogBroadcast(int level, String message) {
        Log.i(TAG, level + ": " + message);
        log.add(message);
    }

    public synchronized void waitUntilDisconnected() {
        long end = System.currentTimeMillis() + 10000;
        while (connected && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void terminateConnection(BluetoothGatt gatt, int error) {
        this.error = error;
        gatt.disconnect();
        gatt.close();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (DfuBaseService.this) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                DfuBaseService.this.notifyAll();
            }
            if (impl != null && !connected) {
                impl.onDisconnected();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (impl != null) {
                impl.onNotification(characteristic.getValue());
            }
        }
    };
}
