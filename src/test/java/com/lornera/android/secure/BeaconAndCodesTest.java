/*
 * Robolectric tests of the camera Bluetooth helpers: the variable-length unsigned integer codec,
 * the lookups of message-type and product codes, parsing of a 23-byte camera beacon, and WPA
 * pre-shared key derivation. Each test builds its input by hand and checks the decoded values,
 * including the inputs each helper has to refuse.
 */
package com.lornera.android.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconAndCodesTest {

    @Test
    public void variableLengthQuantityRoundTripsAndChecksRange() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        // 300 is 2 × 128 + 44, written high 7-bit group first with the 0x80 continuation bit on
        // every byte but the last: 0x82, then 0x2C.
        VariableLengthQuantity.writeUnsignedInt(300, buffer);
        VariableLengthQuantity.writeUnsignedInt(0, buffer);
        // 4294967295 needs 32 bits, which take five 7-bit groups, so the three values use 2 + 1 +
        // 5 bytes.
        VariableLengthQuantity.writeUnsignedInt(4294967295L, buffer);
        assertEquals(2 + 1 + 5, buffer.position());
        assertEquals((byte) 0x82, buffer.get(0));
        assertEquals((byte) 0x2C, buffer.get(1));
        // flip makes the buffer readable from 0, so the values read back in the order they were
        // written.
        buffer.flip();
        assertEquals(300, VariableLengthQuantity.readUnsignedInt(buffer));
        assertEquals(0, VariableLengthQuantity.readUnsignedInt(buffer));
        assertEquals(4294967295L, VariableLengthQuantity.readUnsignedInt(buffer));

        // Negative values are refused before anything is written.
        assertThrows(IllegalArgumentException.class, () -> VariableLengthQuantity.writeUnsignedInt(-1, ByteBuffer.allocate(8)));
        ByteBuffer small = ByteBuffer.allocate(1);
        assertThrows(BufferOverflowException.class, () -> VariableLengthQuantity.writeUnsignedInt(300, small));
        // A value that does not fit leaves the position where it was, so nothing is left half
        // written.
        assertEquals(0, small.position());
        // Five bytes with the continuation bit, then a sixth: 32 bits never need more than five
        // bytes, so this is refused.
        byte[] sixBytes = {(byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, (byte) 0x81, 0x01};
        assertThrows(IllegalStateException.class, () -> VariableLengthQuantity.readUnsignedInt(ByteBuffer.wrap(sixBytes)));
    }

    @Test
    public void messageTypeAndProductCodes() {
        assertEquals(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_REGISTER_RSP, BLEVariableLengthMessageType.fromCode(5));
        assertEquals(BLEVariableLengthMessageType.BLE_VAR_MSG_TYPE_ERROR, BLEVariableLengthMessageType.fromCode(16));
        // Codes with no entry give null rather than throwing.
        assertNull(BLEVariableLengthMessageType.fromCode(19));
        assertEquals(RhombusBLEProductID.BLE_PRODUCT_ID_CAMERA, RhombusBLEProductID.fromCode(1));
        assertEquals("R2 Camera", RhombusBLEProductID.fromCode(1).getProductName());
        assertNull(RhombusBLEProductID.fromCode(4));
    }

    @Test
    public void parsesBeacon() {
        // The fields below take 4 + 4 + 4 + 4 + 3 + 1 + 2 + 1 bytes, which fills the 23 bytes
        // exactly.
        ByteBuffer beacon = ByteBuffer.allocate(23);
        beacon.put(new byte[]{(byte) 192, (byte) 168, 1, 20});
        // All bits set reads back as 4294967295, so uptime is read as unsigned.
        beacon.putInt(0xFFFFFFFF);
        beacon.putInt(1_600_000_000);
        // Packed fields 12, 3, 7, 9 and 45; the parser prints them, followed by the next three
        // bytes in hex, as the firmware string.
        beacon.putInt(12 << 20 | 3 << 16 | 7 << 11 | 9 << 6 | 45);
        beacon.put(new byte[]{0x0A, 0x0B, 0x0C});
        // The flag byte and the short after it supply the flags and the missing-process mask
        // checked below.
        beacon.put((byte) 0x85);
        beacon.putShort((short) 0x8003);
        beacon.put((byte) 0xFF);
        beacon.flip();

        CameraBeaconData data = CameraBeaconData.parse(beacon);

        assertEquals("192.168.1.20", data.getIpAddress());
        assertEquals(4294967295L, data.getUptimeSeconds());
        assertEquals(1_600_000_000L, data.getSystemEpochSeconds());
        assertEquals("0012_0307_0945_0a0b0c", data.getFirmwareVersion());
        assertTrue(data.isNightMode());
        assertFalse(data.isStaticIp());
        assertTrue(data.isDevice1Exists());
        assertFalse(data.isDevice1Mounted());
        assertTrue(data.isDevice3Mounted());
        assertTrue(data.isMitmDetected());
        assertEquals(EnumSet.of(CameraProcess.TimeAgent, CameraProcess.HardwareAgent, CameraProcess.DhcpDaemon), data.getMissingProcesses());
        // A mask with only bit 10 set gives no processes.
        assertEquals(EnumSet.noneOf(CameraProcess.class), CameraProcess.setFromBitmask(0x0400));
    }

    @Test
    public void wpaPskMatches80211iTestVector() {
        // Passphrase "password" with SSID "IEEE" is the IEEE 802.11i test vector; the key is 32
        // bytes, so 64 hex digits.
        assertEquals("f4283b8e6940bc1d97d04814799eeff98ed1b904ac01079fbff2591de6862e91", WpaPskUtil.generateHexKey("IEEE", "password"));
        // The same 32 bytes in URL-safe Base64 without padding, which is 43 characters using '-'
        // and '_'.
        assertEquals("9CnnfR2x2--wu7sTh0tlpF4K_buLLjJzWt79UnsLkZ0", WpaPskUtil.generateBase64Key("IEEE", "password"));
    }
}
