// Stand-in for the DFU library's RemoteDfuException (the modified DFU library is not served): the
// device answered with an error code.
package no.nordicsemi.android.dfu.internal.exception;

public class RemoteDfuException extends Exception {
    private final int mState;

    public RemoteDfuException(String message, int state) {
        super(message);
        mState = state;
    }

    public int getErrorNumber() {
        return mState;
    }
}
