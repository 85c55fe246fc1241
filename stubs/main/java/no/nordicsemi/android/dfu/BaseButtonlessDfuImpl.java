// Stand-in for the buttonless base of the modified Nordic DFU library (not served): the members its
// ButtonlessDfuImpl uses. The camera's secure handshake and writes run over the TX/RX
// characteristics the way BluetoothLinkManager runs them.
package no.nordicsemi.android.dfu;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.util.Log;

import com.elvalio.rhombus.util.DataUtil;
import com.lornera.android.secure.SecureChannelManager;

import java.util.UUID;

import no.nordicsemi.android.dfu.internal.exception.DeviceDisconnectedException;
import no.nordicsemi.android.dfu.internal.exception.DfuException;
import no.nordicsemi.android.dfu.internal.exception.UploadAbortedException;

abstract class BaseButtonlessDfuImpl {
    private static final String TAG = "DfuImpl";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    private static final int MAX_PACKET_SIZE = 20;
    private static final long TIMEOUT_MILLIS = 10000;
    static final int ERROR_HANDSHAKE = 3;
    /** The 16-byte secret shared with the device, as a byte array extra. */
    public static final String EXTRA_RHOMBUS_SECRET = "com.elvalio.android.dfu.extra.EXTRA_RHOMBUS_SECRET";

    protected final BluetoothGatt mGatt;
    protected final DfuBaseService mService;
    protected final DfuProgressInfo mProgressInfo = new DfuProgressInfo();
    protected byte[] mReceivedData;
    protected SecureChannelManager mSecureChannelManager;
    private volatile boolean mConnected = true;

    private final byte[] mSecret;

    BaseButtonlessDfuImpl(Intent intent, DfuBaseService service) {
        mService = service;
        mGatt = service.gatt;
        mSecret = intent.getByteArrayExtra(EXTRA_RHOMBUS_SECRET);
    }

    public abstract void performAction(Intent intent) throws DfuException, DeviceDisconnectedException, UploadAbortedException;

    protected void requestMtu(int mtu) {
        // Returns as soon as the request is issued; the Nordic library's requestMtu waits for the
        // MTU-change callback and can throw on disconnect or abort, which never happens in this
        // stub.
        mGatt.requestMtu(mtu);
    }

    protected void logi(String message) {
        Log.i(TAG, message);
    }

    protected void logw(String message) {
        Log.w(TAG, message);
    }

    protected void loge(String message) {
        Log.e(TAG, message);
    }

    /** Ends the operation and closes the link; bootloader scanning is only logged here. */
    protected void finalize(Intent intent, boolean forceRefresh, boolean scanForBootloader) {
        // forceRefresh is also only logged; the Nordic library refreshes the device's GATT cache
        // when it is set, which never happens here.
        logi("finalize refresh:" + forceRefresh + " scanForBootloader:" + scanForBootloader);
        mGatt.disconnect();
        mGatt.close();
    }

    /** Client end of the secure channel: notifications on RX, then the handshake written to TX. */
    protected void doRhombusHandshake(BluetoothGattCharacteristic rx, BluetoothGattCharacteristic tx)
            throws DfuException, DeviceDisconnectedException {
        mGatt.setCharacteristicNotification(rx, true);
        BluetoothGattDescriptor descriptor = rx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(descriptor);
        synchronized (this) {
            try {
                mSecureChannelManager = new SecureChannelManager();
                mSecureChannelManager.init(false, mSecret);
            } catch (Exception e) {
                throw new DfuException("Failed to initialize secure channel: " + e, ERROR_HANDSHAKE);
            }
        }
        processOutboundNonAckedWrites(tx);
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        synchronized (this) {
            while (!mSecureChannelManager.handshakeDone()) {
                if (!mConnected) {
                    throw new DeviceDisconnectedException("Disconnected during the secure handshake");
                }
                if (System.currentTimeMillis() > end) {
                    throw new DfuException("Secure handshake timed out", ERROR_HANDSHAKE);
                }
                waitQuietly();
            }
        }
    }

    /** Writes the channel's pending net data to the characteristic in 20-byte chunks. */
    protected void processOutboundNonAckedWrites(BluetoothGattCharacteristic tx) {
        byte[] data;
        synchronized (this) {
            data = mSecureChannelManager.getNetDataToIotDevice();
        }
        tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        for (byte[] chunk : DataUtil.chunkData(data, MAX_PACKET_SIZE)) {
            tx.setValue(chunk);
            mGatt.writeCharacteristic(tx);
        }
    }

    /** The clear response from the device, waiting for it when it has not come yet. */
    protected synchronized byte[] readNotificationResponse() throws DeviceDisconnectedException, DfuException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (mReceivedData == null) {
            if (!mConnected) {
                throw new DeviceDisconnectedException("Disconnected before the response");
            }
            if (System.currentTimeMillis() > end) {
                throw new DfuException("No response", DfuBaseService.ERROR_INVALID_RESPONSE);
            }
            waitQuietly();
        }
        return mReceivedData;
    }

    synchronized void onNotification(byte[] value) {
        try {
            mSecureChannelManager.consumeNetDataFromIotDevice(value);
            if (mSecureChannelManager.hasAppDataFromIotDevice()) {
                mReceivedData = mSecureChannelManager.getAppDataFromIotDevice();
            }
        } catch (Exception e) {
            loge("Failed to consume data: " + e);
        }
        notifyAll();
    }

    synchronized void onDisconnected() {
        mConnected = false;
        notifyAll();
    }

    private void waitQuietly() {
        try {
            wait(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
