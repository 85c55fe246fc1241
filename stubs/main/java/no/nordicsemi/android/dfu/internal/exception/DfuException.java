// Stand-in for the DFU library's DfuException (the modified DFU library is not served): a DFU
// step failed, with the library's error number.
package no.nordicsemi.android.dfu.internal.exception;

public class DfuException extends Exception {
    private final int mError;

    public DfuException(String message, int state) {
        super(message);
        mError = state;
    }

    public int getErrorNumber() {
        return mError;
    }
}
