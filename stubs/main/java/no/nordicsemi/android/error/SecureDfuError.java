// Stand-in for the DFU library's SecureDfuError (the modified DFU library is not served): names a
// buttonless error number for the log.
package no.nordicsemi.android.error;

public final class SecureDfuError {
    /** Set on an error number that came from the buttonless service. */
    public static final int BUTTONLESS_ERROR = 0x800;

    public static String parseButtonlessError(int error) {
        switch (error & ~BUTTONLESS_ERROR) {
            case 0x02: return "OP CODE NOT SUPPORTED";
            case 0x04: return "OPERATION FAILED";
            case 0x05: return "INVALID ADV NAME";
            case 0x06: return "BUSY";
            case 0x07: return "NOT BONDED";
            default: return "UNKNOWN (" + (error & ~BUTTONLESS_ERROR) + ")";
        }
    }
}
