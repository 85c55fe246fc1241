// Stand-in for a camera (a BLE device): on Robolectric's Bluetooth shadows it advertises its
// beacon, serves the 0xFDA9 service with the RX (notify) and TX (write) characteristics and the
// 0x2902 descriptor, answers the secure handshake as the server end of SecureChannelManager with
// its secret, and answers each command with its *_RSP type: diagnostics as JSON with the Base64
// beacon, a request with an empty payload where one is needed as ERROR BAD_INPUT, any other with
// its payload reversed.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.lornera.android.secure.BLEVariableLengthMessageType;
import com.lornera.android.secure.SecureChannelManager;
import com.lornera.android.secure.VariableLengthQuantity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

public class Camera {
    public static final UUID SERVICE_UUID = new UUID(0x0000FDA900001000L, 0x800000805F9B34FBL);
    public static final UUID CCCD_UUID = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    public static final UUID RX_UUID = UUID.fromString("2b4c0003-7e1a-4c60-940e-6931b698d0dd");
    public static final UUID TX_UUID = UUID.fromString("2b4c0004-7e1a-4c60-940e-6931b698d0dd");
    private static final int COMPANY_ID = 0x0A51;

    public final BluetoothDevice device;
    public final String name;
    public final boolean registered;
    /** The 23-byte status beacon that diagnostics report. */
    public final byte[] beacon;
    private final byte[] secret;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private SecureChannelManager channel;
    public volatile boolean disconnected;

    public Camera(String address, String name, boolean registered, byte[] secret) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.registered = registered;
        this.secret = secret;
        this.beacon = ByteBuffer.allocate(23).put(new byte[]{10, 0, 0, 7}).putInt(3600).putInt(1_600_000_000)
                .putInt(1 << 20 | 2 << 16 | 3 << 11 | 4 << 6 | 5).put(new byte[]{1, 2, 3}).put((byte) 0x05)
                .putShort((short) 0x0001).put((byte) 0).array();
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::onConnection);
    }

    /** The advertisement as a scan hears it: 27 bytes with a name, or 24 + 27 bytes without. */
    public ScanResult advertisement(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (registered) {
            manufacturerData(record, COMPANY_ID, (byte) 1, 24);
            manufacturerData(record, COMPANY_ID + 1, (byte) 2, 27);
        } else {
            manufacturerData(record, COMPANY_ID, (byte) 1, 27);
            byte[] nameBytes = name.getBytes();
            record.write(nameBytes.length + 1);
            record.write(0x09);
            record.write(nameBytes, 0, nameBytes.length);
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, System.nanoTime());
    }

    /** Sends the advertisement to every scan running now, as the radio does. */
    public void advertise(int rssi) {
        ScanResult result = advertisement(rssi);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static void manufacturerData(ByteArrayOutputStream record, int companyId, byte first, int length) {
        record.write(length + 3);
        record.write(0xFF);
        record.write(companyId & 0xFF);
        record.write(companyId >> 8);
        record.write(first);
        for (int i = 1; i < length; i++) {
            record.write(i);
        }
    }

    /** Sets up the camera's side of a new GATT connection, which comes up once the main looper runs. */
    private void onConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        disconnected = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rx = new BluetoothGattCharacteristic(RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (descriptor.getUuid().equals(CCCD_UUID)) {
                    startChannel();
                }
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Unlike a real peripheral, which gets the written bytes on its own side before
                // the write is acknowledged, the camera reads them in the app's write callback and
                // answers at once, so any notification it sends reaches the app's
                // onCharacteristicChanged before the app's onCharacteristicWrite for the write
                // that caused it.
                receive(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(g, characteristic);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void startChannel() {
        try {
            channel = new SecureChannelManager();
            channel.init(true, secret);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes one written chunk; a broken record drops the link, as the camera does. */
    private void receive(byte[] chunk) {
        if (disconnected || channel == null) {
            return;
        }
        try {
            channel.consumeNetDataFromIotDevice(chunk);
            if (channel.hasAppDataFromIotDevice()) {
                channel.addAppDataToIotDevice(answer(ByteBuffer.wrap(channel.getAppDataFromIotDevice())));
            }
        } catch (Exception e) {
            disconnect();
            return;
        }
        if (channel.hasNetDataToIotDevice()) {
            notify(channel.getNetDataToIotDevice());
        }
    }

    private void notify(byte[] data) {
        rx.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
    }

    /** Drops the link from the camera side. */
    public void disconnect() {
        disconnected = true;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private byte[] answer(ByteBuffer request) {
        int type = (int) VariableLengthQuantity.readUnsignedInt(request);
        byte[] payload = new byte[(int) VariableLengthQuantity.readUnsignedInt(request)];
        request.get(payload);
        BLEVariableLengthMessageType requestType = BLEVariableLengthMessageType.fromCode(type);
        byte[] body;
        int responseType = type + 1;
        if (requestType == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_GET_DIAGNOSTICS_REQ) {
            body = ("{\"hw\":1,\"rn\":" + (registered ? 1 : 0) + ",\"b\":\"" + Base64.getEncoder().encodeToString(beacon) + "\"}").getBytes();
        } else if (payload.length == 0 && (requestType == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_REGISTER_REQ
                || requestType == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_WIFI_CHANGE_REQ
                || requestType == BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_STATIC_IP_CHANGE_REQ)) {
            responseType = BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ERROR.getCode();
            body = new byte[]{4};
        } else {
            body = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                body[i] = payload[payload.length - 1 - i];
            }
        }
        ByteBuffer response = ByteBuffer.allocate(body.length + 10);
        VariableLengthQuantity.writeUnsignedInt(responseType, response);
        VariableLengthQuantity.writeUnsignedInt(body.length, response);
        response.put(body).flip();
        byte[] bytes = new byte[response.remaining()];
        response.get(bytes);
        return bytes;
    }
}
