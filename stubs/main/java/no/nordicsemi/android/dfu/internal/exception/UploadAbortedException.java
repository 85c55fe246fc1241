// Stand-in for the DFU library's UploadAbortedException (the modified DFU library is not served):
// the user aborted the operation.
package no.nordicsemi.android.dfu.internal.exception;

public class UploadAbortedException extends Exception {
    public UploadAbortedException() {
        super();
    }
}
