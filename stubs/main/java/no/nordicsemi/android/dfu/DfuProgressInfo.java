// Stand-in for the DFU library's DfuProgressInfo (the modified DFU library is not served): the
// progress value the host reports; negative values are the library's named states.
package no.nordicsemi.android.dfu;

public class DfuProgressInfo {
    private int progress;

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
