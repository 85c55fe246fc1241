/*
 * Decodes a fixed 23-byte big-endian camera status record from a ByteBuffer into a plain holder of
 * typed fields. parse reads the fields in one fixed order, advancing the buffer position, builds a
 * text version from a packed version word and three hash bytes, and expands two bit fields into
 * booleans and a CameraProcess set through CameraProcess.setFromBitmask. Every boolean starts
 * false and parse only ever sets flags to true.
 */
package com.lornera.android.secure;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

public class CameraBeaconData {
    private String _firmwareVersion;
    private long _uptimeSeconds;
    private String _ipAddress;
    private long _systemEpochSeconds;
    private boolean _isStaticIp;
    private boolean _isNightMode;
    private boolean _isMitmDetected;
    private boolean _device1Exists;
    private boolean _device1Mounted;
    private boolean _device2Exists;
    private boolean _device2Mounted;
    private boolean _device3Exists;
    private boolean _device3Mounted;
    /**
     * Stays null until set; parse always sets it, to an empty set when no bits match.
     */
    private EnumSet<CameraProcess> _missingProcesses;

    public long getUptimeSeconds() {
        return _uptimeSeconds;
    }

    public void setUptimeSeconds(long uptimeSeconds) {
        _uptimeSeconds = uptimeSeconds;
    }

    public String getFirmwareVersion() {
        return _firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        _firmwareVersion = firmwareVersion;
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public void setIpAddress(String _ipAddress) {
        this._ipAddress = _ipAddress;
    }

    public long getSystemEpochSeconds() {
        return _systemEpochSeconds;
    }

    public void setSystemEpochSeconds(long _systemEpochSeconds) {
        this._systemEpochSeconds = _systemEpochSeconds;
    }

    public boolean isNightMode() {
        return _isNightMode;
    }

    public void setNightMode(boolean isNightMode) {
        _isNightMode = isNightMode;
    }

    public boolean isStaticIp() {
        return _isStaticIp;
    }

    public void setStaticIp(boolean isStaticIp) {
        this._isStaticIp = isStaticIp;
    }

    public boolean isMitmDetected() {
        return _isMitmDetected;
    }

    public void setMitmDetected(boolean value) {
        _isMitmDetected = value;
    }

    public boolean isDevice1Exists() {
        return _device1Exists;
    }

    public void setDevice1Exists(boolean device1Exists) {
        _device1Exists = device1Exists;
    }

    public boolean isDevice1Mounted() {
        return _device1Mounted;
    }

    public void setDevice1Mounted(boolean device1Mounted) {
        _device1Mounted = device1Mounted;
    }

    public boolean isDevice2Exists() {
        return _device2Exists;
    }

    public void setDevice2Exists(boolean device2Exists) {
        _device2Exists = device2Exists;
    }

    public boolean isDevice2Mounted() {
        return _device2Mounted;
    }

    public void setDevice2Mounted(boolean device2Mounted) {
        _device2Mounted = device2Mounted;
    }

    public boolean isDevice3Exists() {
        return _device3Exists;
    }

    public void setDevice3Exists(boolean device3Exists) {
        _device3Exists = device3Exists;
    }

    public boolean isDevice3Mounted() {
        return _device3Mounted;
    }

    public void setDevice3Mounted(boolean device3Mounted) {
        _device3Mounted = device3Mounted;
    }

    public EnumSet<CameraProcess> getMissingProcesses() {
        return _missingProcesses;
    }

    public void setMissingProcesses(EnumSet<CameraProcess> missingProcesses) {
        _missingProcesses = missingProcesses;
    }

    final protected static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Writes two lowercase hex digits per byte, high nibble first, e.g. 0xA5 becomes "a5"; offset
     * plus len must stay inside the array or indexing throws.
     */
    public static String bytesToHex(byte[] bytes, int offset, int len) {
        char[] hexChars = new char[len * 2];
        for ( int j = 0; j < len; j++ ) {
            // Masking with 0xFF stops bytes of 0x80 and above sign-extending to a negative int,
            // which would give a negative index into HEX_ARRAY.
            int v = bytes[j + offset] & 0xFF;
            hexChars[j*2] = HEX_ARRAY[v >>> 4];
            hexChars[j*2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads from the current position: 4 IP bytes, two 4-byte counters, a 4-byte version word, 3
     * hash bytes, 1 status byte, a 2-byte process mask and 1 flag byte; fewer than 23 remaining
     * bytes throws BufferUnderflowException.
     */
    public static CameraBeaconData parse(ByteBuffer buffer) {
        CameraBeaconData result = new CameraBeaconData();

        // Changes the caller's buffer order too, and must precede the multi-byte reads below.
        buffer.order(ByteOrder.BIG_ENDIAN);

        byte[] ipAddrBytes = new byte[4];
        buffer.get(ipAddrBytes);
        InetAddress ipAddr = null;
        try {
            // getByAddress throws UnknownHostException only for an illegal address length, and the
            // array is always 4 bytes, so ipAddr is set before use.
            ipAddr = Inet4Address.getByAddress(ipAddrBytes);
        } catch (UnknownHostException e) {

        }
        result.setIpAddress(ipAddr.getHostAddress());

        // The mask reads the 4 bytes as unsigned, so 0xFFFFFFFF gives 4294967295 rather than -1.
        result.setUptimeSeconds(buffer.getInt() & 0xFFFFFFFFL);
        result.setSystemEpochSeconds(buffer.getInt() & 0xFFFFFFFFL);

        int versionNums = buffer.getInt();

        byte[] shaBytes = new byte[3];
        buffer.get(shaBytes);
        String hexStr = bytesToHex(shaBytes, 0, shaBytes.length);

        // Shift binds tighter than &, so each field is (word >> n) & mask, which also drops sign
        // bits; word 0x121905 with hash bytes ab cd ef gives "0001_0203_0405_abcdef".
        result.setFirmwareVersion(String.format("%04d_%02d%02d_%02d%02d_%s",
                versionNums >> 20 & 0xFFF,
                versionNums >> 16 & 0xF,
                versionNums >> 11 & 0x1F,
                versionNums >> 6 & 0x1F,
                versionNums & 0x3F,
                hexStr));

        byte statusFlags = buffer.get();

        // A byte with bit 7 set is negative, but promoting it to int keeps bit 7, so the 0x80 test
        // still matches; e.g. 0x85 sets night mode, device 1 exists and device 3 mounted.
        if ((statusFlags & 0x01) == 0x01) result.setNightMode(true);
        if ((statusFlags & 0x02) == 0x02) result.setStaticIp(true);
        if ((statusFlags & 0x04) == 0x04) result.setDevice1Exists(true);
        if ((statusFlags & 0x08) == 0x08) result.setDevice1Mounted(true);
        if ((statusFlags & 0x10) == 0x10) result.setDevice2Exists(true);
        if ((statusFlags & 0x20) == 0x20) result.setDevice2Mounted(true);
        if ((statusFlags & 0x40) == 0x40) result.setDevice3Exists(true);
        if ((statusFlags & 0x80) == 0x80) result.setDevice3Mounted(true);

        // Read as unsigned 16 bits so a set top bit yields 0x8000, not a negative int.
        int missingProcesses = buffer.getShort() & 0xFFFF;
        result.setMissingProcesses(CameraProcess.setFromBitmask(missingProcesses));

        byte caFlags = buffer.get();
        // Only bit 0 of this byte is read; other bits are ignored.
        if ((caFlags & 0x1) == 0x1) result.setMitmDetected(true);

        return result;
    }
}
