/*
 * Callbacks through which the link manager reports connection progress, failures and decoded
 * command responses.
 */
package com.elvalio.rhombus.bluetooth;

public interface BluetoothLinkListener {
    void onBluetoothLinkConnectStep(BluetoothLinkManager.LinkConnectStep step);
    void onBluetoothLinkFailure(String message);
    void onBluetoothLinkCommandResponse(long jniType, String base64Data);
}
