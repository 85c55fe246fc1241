/*
 * Callback contract through which a Bluetooth device scan reports errors and device-list updates.
 */
package com.elvalio.rhombus.bluetooth;

import java.util.Collection;

public interface BluetoothListListener {
    void onBluetoothListError(String message);
    void onBluetoothListUpdate(Collection<BluetoothDeviceBag> devices);
}
