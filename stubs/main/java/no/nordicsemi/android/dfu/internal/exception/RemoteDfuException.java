// Stand-in for the DFU library's RemoteDfuException (the modified DFU library is not served): the
// device answered with an error code.
package no.nordicsemi.android.dfu.internal.exception;

public class RemoteDfuException extends DfuException {
    public RemoteDfuException(String message, int state) {
        super(message, state);
    }
}
