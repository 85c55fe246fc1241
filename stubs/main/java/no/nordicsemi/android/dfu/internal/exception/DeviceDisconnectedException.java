// Stand-in for the DFU library's DeviceDisconnectedException (the modified DFU library is not
// served): the link dropped while an answer was awaited.
package no.nordicsemi.android.dfu.internal.exception;

public class DeviceDisconnectedException extends Exception {
    public DeviceDisconnectedException(String message) {
        super(message);
    }
}
