/*
 * Runs a BLE session with one device chosen by name or address. It scans, connects over GATT,
 * enables notifications on the receive characteristic, performs a secure handshake through
 * SecureChannelManager, and then sends encrypted commands and relays decrypted replies. Each stage
 * ends in an asynchronous scan or GATT callback that starts the next, and currentStep, assigned
 * only in setStep, decides which callbacks still act. Outgoing bytes are queued as 20-byte chunks
 * in outgoingDataChunks, and each write completion sends the next chunk. runCommand depends on the
 * channel and queue that doSecureHandshake creates.
 */
package com.elvalio.rhombus.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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
import com.lornera.android.secure.BLEVariableLengthMessageType;
import com.lornera.android.secure.SecureChannelManager;
import com.lornera.android.secure.VariableLengthQuantity;
import com.elvalio.rhombus.util.DataUtil;
import com.elvalio.rhombus.util.HexUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLinkManager {
    private static final int MAX_PACKET_SIZE_DEFAULT = 20;
    private static final int REQUEST_PERMISSION_REQ_CODE = 34;

    /**
     * currentStep comparisons rely on these values rising in connection order. The progress log
     * prints them as n/8, because getTotalStepCount uses SecurelyConnected's value as the total.
     */
    public enum LinkConnectStep {
        Scanning(1, "Scanning"),
        Connecting(2, "Connecting"),
        DiscoveringServices(3, "Discovering services"),
        EnablingNotifications(6, "Enabling characteristic notify"),
        SecureHandshake(7, "Secure handshake"),
        SecurelyConnected(8, "Connected");

        private final int value;
        private final String name;
        LinkConnectStep(int value, String name) { this.value = value; this.name = name; }
        public int getValue() { return value; }
        public String getName() { return name; }
    }

    private static final String TAG = "BluetoothLinkMngr";
    private static final UUID SERVICE_UUID = new UUID(0x0000FDA900001000L, 0x800000805F9B34FBL);
    /**
     * Written with ENABLE_NOTIFICATION_VALUE so the peripheral starts notifying on the receive
     * characteristic.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);

    /**
     * The device notifies on RX, and this code writes to TX. Both must exist in the service or
     * setup fails.
     */
    private static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("2b4c0003-7e1a-4c60-940e-6931b698d0dd");
    private static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("2b4c0004-7e1a-4c60-940e-6931b698d0dd");

    private final BluetoothLinkListener listener;
    private final ReactContext reactContext;
    public final String key;
    /**
     * Decoded from base64 once in the constructor and handed to the secure channel on each
     * handshake.
     */
    private final byte[] secret;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set by stop and never cleared, so after stop no failure reaches the listener, even if start
     * runs again.
     */
    private boolean stopped = false;
    /**
     * Null until start begins scanning.
     */
    private LinkConnectStep currentStep;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;
    private SecureChannelManager secureChannelManager;
    public BluetoothDeviceBag deviceBag;
    /**
     * Packets waiting for the TX characteristic. doSecureHandshake creates it fresh, and
     * runCommand appends to it.
     */
    private ArrayList<byte[]> outgoingDataChunks;

    public static int getTotalStepCount() {
        return LinkConnectStep.SecurelyConnected.getValue();
    }

    public BluetoothLinkManager(BluetoothLinkListener listener, ReactContext reactContext, String key, String base64Secret) {
        this.listener = listener;
        this.reactContext = reactContext;
        this.key = key;
        this.secret = DataUtil.base64DecodeSafe(base64Secret);
    }

    /**
     * Each failed precondition ends the call. Missing location permission triggers an asynchronous
     * request and returns without reporting anything. An old OS, a missing or switched-off
     * adapter, or no LE scanner is reported to the listener. Nothing here resumes after the grant,
     * so scanning begins only on a later call.
     */
    public void start() {
        // Check to see if we've been granted access to coarse location, and if not, request it
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission. It will be asynchronous
            ActivityCompat.requestPermissions(
                    reactContext.getCurrentActivity(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_REQ_CODE);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.sendFailureToListener("BLE scanner not supported on OS prior to Lollipop(21)");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            this.sendFailureToListener("BLE adapter disabled or missing");
            return;
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        if(scanner == null) {
            this.sendFailureToListener("BLE scanner not available");
            return;
        }

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();

        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsBuilder.setLegacy(false);   // return all available advertising packets. not just legacy.
        }

        ScanSettings settings = settingsBuilder.build();

        // No filters are set, so every advertiser is delivered and considerScanResult picks the
        // device by key.
        scanner.startScan(new ArrayList<ScanFilter>(), settings, this.scanCallback);
        setStep(LinkConnectStep.Scanning);
    }

    /**
     * stopped is set before disconnecting so the disconnect callback's "Device disconnect" failure
     * is not passed to the listener.
     */
    public void stop() {
        Log.d(TAG, "stop");
        stopped = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        this.stopScan();
    }

    /**
     * Needs the same adapter and scanner as start. If the adapter is off, only a log line is
     * written.
     */
    public void stopScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.d(TAG, "Unable to stop scan - BLE adapter is missing or off");
            return;
        }

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        if(scanner == null) {
            Log.d(TAG, "Unable to stop scan - BLE scanner is missing");
            return;
        }

        Log.d(TAG, "Stopping scan");
        scanner.stopScan(scanCallback);
    }

    private void setStep(LinkConnectStep step) {
        Log.d(TAG, "Link Connect Step " + step.getValue() + "/" + BluetoothLinkManager.getTotalStepCount() + ": " + step.getName());
        this.currentStep = step;
        this.listener.onBluetoothLinkConnectStep(step);
    }

    /**
     * Results arriving after the step has moved past Scanning are dropped, because batch
     * deliveries or callbacks queued before stopScan could otherwise start a second connection.
     * Either the device name or the address may match the key. A matching device whose
     * advertisement fails tryCreateDeviceBag is skipped, and scanning continues.
     */
    protected void considerScanResult(ScanResult result) {
        if(this.currentStep.getValue() > LinkConnectStep.Scanning.getValue())
            return;

        if(this.key.equals(result.getDevice().getName()) || this.key.equals(result.getDevice().getAddress())) {
            BluetoothDeviceBag bag = BluetoothDeviceBag.tryCreateDeviceBag(result);

            if(bag == null) {
                Log.d(TAG, "Found device but data is missing or invalid. key:" + this.key + " name:" + result.getScanRecord().getDeviceName() + ": " + result);
                return;
            } else {
                Log.d(TAG, "Stopping can and connecting to device: " + bag.getKey());
                // The scan stops first. connectToDevice then sets Connecting, which makes this
                // method ignore further results.
                this.stopScan();
                connectToDevice(bag);
            }
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothLinkManager.this.considerScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                BluetoothLinkManager.this.considerScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed. Error Code: " + errorCode);
            sendFailureToListener("Scan failed");
        }
    };

    /**
     * autoConnect is false, so this is a direct attempt, and on Android 6.0 and later the LE
     * transport is requested explicitly. The returned BluetoothGatt is kept for writes and for
     * stop.
     */
    private void connectToDevice(BluetoothDeviceBag bag) {
        this.deviceBag = bag;
        this.setStep(LinkConnectStep.Connecting);
        BluetoothDevice device = bag.scanResult.getDevice();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Connecting w/ transport LE");
            bluetoothGatt = device.connectGatt(this.reactContext.getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            Log.d(TAG, "Connecting without transport LE");
            bluetoothGatt = device.connectGatt(this.reactContext.getApplicationContext(), false, gattCallback);
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyUpdate");
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            Log.d(TAG, "onPhyRead");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status:" + status + " state:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            final boolean disconnected = newState == BluetoothProfile.STATE_DISCONNECTED;
            final boolean disconnecting = newState == BluetoothProfile.STATE_DISCONNECTING;

            // Disconnecting and disconnected both close the GATT client and report failure. No
            // reconnect is attempted.
            if (disconnecting || disconnected) {
                gatt.close();
                Log.d(TAG, "Bluetooth device in failure state. disconnected:" + disconnected + " disconnecting:" + disconnecting + " status:" + status);
                sendFailureToListener("Device disconnect");
                return;
            }

            switch (newState) {
                // A connected event after the step has passed Connecting does not start service
                // discovery again.
                case BluetoothProfile.STATE_CONNECTED:
                    // Look at current step to see if this is a 'connecting' or 'reconnecting' moment
                    if(currentStep.getValue() <= LinkConnectStep.Connecting.getValue()) {
                        setStep(LinkConnectStep.DiscoveringServices);
                        gatt.discoverServices();
                    }
                    break;
            }
        }

        // Status, service and both characteristics are checked in turn, each with its own failure
        // message. Notifications are then enabled in two parts: setCharacteristicNotification
        // enables local delivery, and the descriptor write asks the peripheral to send. The
        // write's result arrives in onDescriptorWrite.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServicesDiscovered status:" + status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendFailureToListener("Failed to discover services");
                return;
            }

            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null) {
                sendFailureToListener("Service missing");
                return;
            }

            txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
            rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID);

            if(txCharacteristic == null || rxCharacteristic == null) {
                sendFailureToListener("Characteristic missing");
                return;
            }

            setStep(LinkConnectStep.EnablingNotifications);

            boolean enableCharNotifySuccess = gatt.setCharacteristicNotification(rxCharacteristic, true);
            Log.d(TAG, "Enable characteristic notify success:" + enableCharNotifySuccess);
            if (!enableCharNotifySuccess) {
                sendFailureToListener("Unable to enable notify on characteristic");
                return;
            }

            BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                sendFailureToListener("Descriptor missing");
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean writeDescSuccess = gatt.writeDescriptor(descriptor);
            Log.d(TAG, "Descriptor write initiated:" + writeDescSuccess);
            if (!writeDescSuccess) {
                sendFailureToListener("Unable to write descriptor");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicRead");
        }

        // Each completed write sends the next queued chunk, which drains outgoingDataChunks one
        // packet at a time.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite");
            BluetoothLinkManager.this.writeNextOutgoingChunk();
        }

        // Values shorter than 3 bytes never reach the channel. Every other value, from either
        // characteristic, is fed to SecureChannelManager. If it yields application data, that data
        // is parsed as a command response. Otherwise, during the handshake, the step advances to
        // SecurelyConnected once handshakeDone is true.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] charVal = characteristic.getValue();
            String charName = characteristic == rxCharacteristic ? "RX" : "TX";
            Log.d(TAG, "onCharacteristicChanged " + charName + ":" + (charVal == null ? 0 : charVal.length) + " bytes");

            if(charVal == null || charVal.length < 3) {
                Log.d(TAG, "Characteristic value is empty");
                return;
            }

            try {
                secureChannelManager.consumeNetDataFromIotDevice(charVal);
            } catch (Exception e) {
                Log.e(TAG, "Characteristic change consume data exception:" + e);
                sendFailureToListener("Failed to consume data");
                return;
            }

            boolean hasData = secureChannelManager.hasAppDataFromIotDevice();

            Log.d(TAG, "Data consumed. Channel has clear data?:" + hasData + " handshake done?:" + secureChannelManager.handshakeDone());

            if (hasData) {
                byte[] responseData = secureChannelManager.getAppDataFromIotDevice();
                BluetoothLinkManager.this.handleResponseAppData(responseData);
            } else if (currentStep == LinkConnectStep.SecureHandshake && secureChannelManager.handshakeDone()) {
                Log.d(TAG, "Handshake complete");
                setStep(LinkConnectStep.SecurelyConnected);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead");
        }

        // Acts only while enabling notifications, so the handshake starts once. A failed write
        // here ends setup.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite status:" + status);

            if (currentStep == LinkConnectStep.EnablingNotifications) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    sendFailureToListener("Unable to enable notifications");
                    return;
                }
                BluetoothLinkManager.this.doSecureHandshake();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(TAG, "onReadRemoteRssi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged");
        }
    };

    /**
     * Takes the head of the queue and writes it without response; an absent or empty queue only
     * logs. Removing the chunk before writing and re-inserting it at index 0 on refusal keeps the
     * chunks in order.
     */
    private void writeNextOutgoingChunk() {
        if(this.outgoingDataChunks == null || this.outgoingDataChunks.size() == 0) {
            Log.d(TAG, "No outgoing data chunks");
            return;
        }

        byte[] chunk = this.outgoingDataChunks.remove(0);

        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        txCharacteristic.setValue(chunk);

        boolean writeStatus = bluetoothGatt.writeCharacteristic(txCharacteristic);
        Log.d(TAG, "writeCharacteristic chunk size: " + chunk.length + " success:" + writeStatus + " remaining:" + this.outgoingDataChunks.size());
        // A write refused while another is in flight goes out on that one's completion.
        if (!writeStatus) {
            this.outgoingDataChunks.add(0, chunk);
        }
    }

    /**
     * Builds a new SecureChannelManager for each handshake and initialises it with the decoded
     * secret. Its first outgoing bytes are split by DataUtil.chunkData with packet size 20, and
     * the result replaces the queue, dropping any leftover chunks. Throwable is caught so errors,
     * not only exceptions, from the channel become a listener failure.
     */
    protected void doSecureHandshake() {
        this.setStep(LinkConnectStep.SecureHandshake);

        try {
            secureChannelManager = new SecureChannelManager();
            secureChannelManager.init(false, this.secret);
            Log.i(TAG, "Rhombus Secure Channel object created successfully w/ secret of length:" + this.secret.length);
            byte[] handshakeData = secureChannelManager.getNetDataToIotDevice();
            this.outgoingDataChunks = DataUtil.chunkData(handshakeData, MAX_PACKET_SIZE_DEFAULT);
            Log.i(TAG, "Secure channel has " + handshakeData.length + " bytes / " + this.outgoingDataChunks.size() + " chunks");
            this.writeNextOutgoingChunk();
        } catch (Throwable e) {
            Log.e("Rhombus", "Failed to init Rhombus Secure Channel" + e);
            sendFailureToListener("Failed to initialize secure channel");
        }
    }

    /**
     * The plain message is the action code, then the parameter length, each as a variable-length
     * quantity, followed by the parameter bytes; null parameters send length 0. A message larger
     * than the 1024-byte buffer makes put throw, and the catch reports failure. The encrypted
     * bytes are appended to the queue, not substituted for it.
     */
    public void runCommand(BLEVariableLengthMessageType action, byte[] optionalParameterData) {
        Log.d(TAG, "Running command:" + action);

        ByteBuffer commandBuffer = ByteBuffer.allocate(1024);

        try {
            VariableLengthQuantity.writeUnsignedInt(action.getCode(), commandBuffer);
            VariableLengthQuantity.writeUnsignedInt((optionalParameterData == null ? 0L : optionalParameterData.length), commandBuffer);

            if (optionalParameterData != null && optionalParameterData.length > 0) {
                commandBuffer.put(optionalParameterData);
            }

            ((Buffer) commandBuffer).flip();

            // The flip, called through Buffer, sets the limit to the write position and the
            // position to 0, so remaining equals exactly the bytes written above.
            byte[] plainData = new byte[commandBuffer.remaining()];
            commandBuffer.get(plainData);

            secureChannelManager.addAppDataToIotDevice(plainData);

            byte[] cmdEncryptedData = secureChannelManager.getNetDataToIotDevice();

            Log.d(TAG, "Action " + action + " sending " + cmdEncryptedData.length + " bytes of encrypted data. based on " + plainData.length + " bytes clear data");

            this.outgoingDataChunks.addAll(DataUtil.chunkData(cmdEncryptedData, MAX_PACKET_SIZE_DEFAULT));
            this.writeNextOutgoingChunk();
        } catch (Exception e) {
            Log.e(TAG, "Characteristic change consume data exception:" + e);
            sendFailureToListener("Failed to consume data");
        }
    }

    /**
     * Silent after stop. Otherwise every call reaches the listener without de-duplication, so a
     * setup error followed by the disconnect reports twice.
     */
    private void sendFailureToListener(String reason) {
        if(stopped) {
            return;
        }
        Log.d(TAG, "Reporting failure. reason:" + reason);
        this.listener.onBluetoothLinkFailure(reason);
    }

    /**
     * Reads the type and length quantities. An error type fails regardless of length, and a length
     * larger than the remaining bytes fails. Otherwise exactly that many bytes go to the listener
     * base64-encoded, and trailing bytes are ignored. For example, with 10 bytes left, length 12
     * is rejected and length 4 passes the next 4 bytes.
     */
    protected void handleResponseAppData(byte[] clearTextDataRaw) {
        Log.d(TAG, "handleResponseAppData clearTextDataRaw[" + clearTextDataRaw.length + "] " + HexUtil.bytesToHex(clearTextDataRaw));
        ByteBuffer responseBuffer = ByteBuffer.wrap(clearTextDataRaw);

        Log.d(TAG, "Response buffer length:" + responseBuffer.remaining());
        long actionTypeInt = VariableLengthQuantity.readUnsignedInt(responseBuffer);
        long encodedMessageLength = VariableLengthQuantity.readUnsignedInt(responseBuffer);

        Log.d(TAG, "Response type:" + actionTypeInt + " length:" + encodedMessageLength);

        if(actionTypeInt == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ERROR.getCode()) {
            sendFailureToListener("Peripheral error response");
        } else if (encodedMessageLength < 0 || encodedMessageLength > responseBuffer.remaining()) {
            Log.e(TAG, "Response length " + encodedMessageLength + " exceeds available " + responseBuffer.remaining() + " bytes");
            sendFailureToListener("Invalid response length");
        } else {
            byte[] rawBytes = new byte[(int)encodedMessageLength];
            responseBuffer.get(rawBytes);

            this.listener.onBluetoothLinkCommandResponse(actionTypeInt, DataUtil.base64Encode(rawBytes));
        }
    }
}
