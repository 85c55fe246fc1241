// Stand-in for the concrete buttonless impl of the modified Nordic DFU library (not served): the
// camera's 0xFDA9 service, whose RX characteristic notifies and TX characteristic is written.
package no.nordicsemi.android.dfu;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.util.UUID;

class ButtonlessDfuWithoutBondSharingImpl extends ButtonlessDfuImpl {
    static final UUID SERVICE_UUID = new UUID(0x0000FDA900001000L, 0x800000805F9B34FBL);
    static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("2b4c0003-7e1a-4c60-940e-6931b698d0dd");
    static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("2b4c0004-7e1a-4c60-940e-6931b698d0dd");
    private static final int NOTIFICATIONS = 1;

    ButtonlessDfuWithoutBondSharingImpl(Intent intent, DfuBaseService service) {
        super(intent, service);
    }

    @Override
    protected int getResponseType() {
        return NOTIFICATIONS;
    }

    @Override
    protected BluetoothGattCharacteristic getEnterDfuModeTxCharacteristic() {
        return service().getCharacteristic(TX_CHARACTERISTIC_UUID);
    }

    @Override
    protected BluetoothGattCharacteristic getEnterDfuModeRxCharacteristic() {
        return service().getCharacteristic(RX_CHARACTERISTIC_UUID);
    }

    @Override
    protected boolean shouldScanForBootloader() {
        // Always false in this stub; the Nordic library's class of this name returns true, so the
        // service scans for the bootloader.
        return false;
    }

    private BluetoothGattService service() {
        return mGatt.getService(SERVICE_UUID);
    }
}
