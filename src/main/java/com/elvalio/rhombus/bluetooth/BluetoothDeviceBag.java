/*
 * Wraps one BLE scan result that passed the beacon format check and exposes its address, signal
 * strength, advertised name, product id and joined manufacturer data. tryCreateDeviceBag is the
 * entry point. getCombinedData builds the beacon bytes from the scan record. The byte count,
 * together with whether a device name is present, then picks the registered or unregistered
 * layout, and any other combination yields null.
 */
package com.elvalio.rhombus.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.SparseArray;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothDeviceBag {
    private static final String TAG = BluetoothDeviceBag.class.getSimpleName();

    private final boolean registered;
    public final ScanResult scanResult;
    private final byte[] secureBeaconData;

    public BluetoothDeviceBag(ScanResult result, byte[] secureBeaconData, boolean registered) {
         this.scanResult = result;
         this.registered = registered;
         this.secureBeaconData = secureBeaconData;
    }

    public String getKey() {
        return scanResult.getDevice().getAddress();
    }

    public int getRssi() {
        return scanResult.getRssi();
    }

    public String getName() {
        return scanResult.getScanRecord().getDeviceName();
    }

    /**
     * A name starting with "R2-" gives 1 without reading the beacon bytes. Otherwise the first
     * beacon byte is returned, sign-extended from byte to int.
     */
    public int getProductId() {
        String name = this.getName();
        if (name != null && name.startsWith("R2-")) {
            return 1;
        }
        return this.secureBeaconData[0];
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public byte[] getSecureBeaconData() {
        return secureBeaconData;
    }

    /**
     * A single manufacturer entry is returned unchanged. With two or more entries only the first
     * two are read, and they are joined only when their lengths are 24 and 27. The result is the
     * first entry's 24 bytes, then the second entry's 16-bit manufacturer id low byte first, then
     * its 27 bytes: 24 + 2 + 27 = 53. Any other length pair returns null.
     */
    protected static byte[] getCombinedData(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        byte[] combinedData = null;
        if (manufacturerData == null || manufacturerData.size() == 0) {
            return null;
        } else if (manufacturerData.size() == 1) {
            combinedData = manufacturerData.valueAt(0);
        } else {
            byte[] mfrData0 = manufacturerData.valueAt(0);
            byte[] mfrData1 = manufacturerData.valueAt(1);

            if (mfrData0.length == 24 && mfrData1.length == 27) {
                combinedData = new byte[53];

                System.arraycopy(mfrData0, 0, combinedData, 0, mfrData0.length);
                int key = manufacturerData.keyAt(1);
                // Insert Manufacturer ID
                short tmpLo = (short)(key & 0x000000FF);
                combinedData[mfrData0.length] = (byte)(tmpLo);
                short tmpHi = (short)((key & 0x0000FF00) >> 8);
                combinedData[1 + mfrData0.length] = (byte)(tmpHi);
                System.arraycopy(mfrData1, 0, combinedData, 2 + mfrData0.length, mfrData1.length);
            }
        }

        return combinedData;
    }

    public static BluetoothDeviceBag tryCreateDeviceBag(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        boolean registered = false;
        byte[] beaconData = BluetoothDeviceBag.getCombinedData(scanRecord);

        // Length and name presence are the only tests. A 27-byte block needs a name and a 53-byte
        // block must have none, so 27 bytes without a name is rejected.
        if (beaconData == null || beaconData.length == 0) {
            return null;
        } else if (beaconData.length == 27 && scanRecord.getDeviceName() != null) {
            // Unregistered format
        } else if (beaconData.length == 53 && scanRecord.getDeviceName() == null) {
            // Registered format
            registered = true;
        } else {
            // Unknown other format
            return null;
        }

        return new BluetoothDeviceBag(result, beaconData, registered);
    }
}
