/*
 * Turns a 16-bit mask of process flags, one bit per process, into an EnumSet of the processes
 * whose bit is set.
 */
package com.lornera.android.secure;

import java.util.EnumSet;

public enum CameraProcess {
    TimeAgent(0x0001),
    HardwareAgent(0x0002),
    StreamingAgent(0x0004),
    VideoAgent(0x0008),
    MainAgent(0x0010),
    LanAgent(0x0020),
    RegistrationAgent(0x0040),
    MotionAgent(0x0080),
    BleScannerAgent(0x0100),
    BleClientAgent(0x0200),
    ImageProcess(0x4000),
    DhcpDaemon(0x8000);

    private int _bitflag;

    private CameraProcess(int bitflag) {
        _bitflag = bitflag;
    }

    public static EnumSet<CameraProcess> setFromBitmask(int bitmask) {
        EnumSet<CameraProcess> result = EnumSet.noneOf(CameraProcess.class);
        for (CameraProcess p : CameraProcess.values()) {
            // Each flag is a single bit, so this is a plain bit test; e.g. 0x8003 gives TimeAgent,
            // HardwareAgent and DhcpDaemon, and set bits without a constant, 0x0400 to 0x2000, are
            // ignored.
            if ((p._bitflag & bitmask) == p._bitflag) {
                result.add(p);
            }
        }

        return result;
    }
}
