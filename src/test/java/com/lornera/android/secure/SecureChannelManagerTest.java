/*
 * Robolectric tests of SecureChannelManager run as two in-memory ends: a client made with
 * init(false, secret) and a server made with init(true, secret). pump hands each side's pending
 * net data to the other until neither has any, which carries the handshake. send passes one
 * app-data write across as a single record and returns what the receiver decrypted. Together they
 * check the handshake, app data both ways, data sent in pieces, a tampered record, a wrong-size
 * secret and mismatched secrets, plus one direct check of the AES-128-CBC PKCS#7 helper in Crypto.
 */
package com.lornera.android.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureChannelManagerTest {
    /**
     * 16 ASCII bytes, the secret size that init takes; a 15-byte secret is refused below.
     */
    private static final byte[] SECRET = "0123456789abcdef".getBytes();

    private static SecureChannelManager channel(boolean server, byte[] secret) throws Exception {
        SecureChannelManager channel = new SecureChannelManager();
        channel.init(server, secret);
        return channel;
    }

    /** Moves net data both ways until neither side has any left. */
    private static void pump(SecureChannelManager client, SecureChannelManager server) throws Exception {
        // Both sides are checked in each round, since what one side consumes can make it reply.
        while (client.hasNetDataToIotDevice() || server.hasNetDataToIotDevice()) {
            if (client.hasNetDataToIotDevice()) {
                server.consumeNetDataFromIotDevice(client.getNetDataToIotDevice());
            }
            if (server.hasNetDataToIotDevice()) {
                client.consumeNetDataFromIotDevice(server.getNetDataToIotDevice());
            }
        }
    }

    private static byte[] send(SecureChannelManager from, SecureChannelManager to, byte[] data) throws Exception {
        from.addAppDataToIotDevice(data);
        // Hands over everything from one getNetDataToIotDevice call at once, so the receiver sees
        // whole records.
        to.consumeNetDataFromIotDevice(from.getNetDataToIotDevice());
        return to.getAppDataFromIotDevice();
    }

    @Test
    public void handshakeThenAppDataBothWays() throws Exception {
        SecureChannelManager client = channel(false, SECRET);
        SecureChannelManager server = channel(true, SECRET);
        pump(client, server);
        // Both ends must have finished the handshake from the pumped data alone.
        assertTrue(client.handshakeDone() && server.handshakeDone());

        assertArrayEquals("status?".getBytes(), send(client, server, "status?".getBytes()));
        assertArrayEquals("ok".getBytes(), send(server, client, "ok".getBytes()));
    }

    @Test
    public void dataOver1024BytesArrivesWhole() throws Exception {
        SecureChannelManager client = channel(false, SECRET);
        SecureChannelManager server = channel(true, SECRET);
        pump(client, server);
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        byte[] received = new byte[0];
        // Six sends of 500 bytes each, with each received piece appended to what came before.
        for (int offset = 0; offset < big.length; offset += 500) {
            int length = Math.min(500, big.length - offset);
            byte[] piece = send(client, server, Arrays.copyOfRange(big, offset, offset + length));
            received = Arrays.copyOf(received, received.length + piece.length);
            System.arraycopy(piece, 0, received, received.length - piece.length, piece.length);
        }
        // The 3000 bytes arrive whole and in order across the separate records.
        assertArrayEquals(big, received);
    }

    @Test
    public void flippedByteInRecordIsFatal() throws Exception {
        SecureChannelManager client = channel(false, SECRET);
        SecureChannelManager server = channel(true, SECRET);
        pump(client, server);
        client.addAppDataToIotDevice("hello".getBytes());
        byte[] record = client.getNetDataToIotDevice();
        // Flips the lowest bit of the record's last byte, so consuming the record must throw.
        record[record.length - 1] ^= 0x01;
        assertThrows(Exception.class, () -> server.consumeNetDataFromIotDevice(record));
    }

    @Test
    public void cipherCountsEveryWholeBlockAndPadsAnEmptyEnd() throws Exception {
        // An encrypting context keyed with SECRET, with null as the third argument.
        AES128_CBC_PKCS7_CTX ctx = Crypto.aes128_cbc_pkcs7_ctx_new(true, SECRET, null);
        byte[] out = new byte[ctx.getBlockCipher().getUpdateOutputSize(16)];
        // One whole 16-byte block gives 16 output bytes at once instead of being held back for the
        // final call.
        assertEquals(16, ctx.getBlockCipher().processBytes(new byte[16], 0, 16, out, 0));
        // Input that ends right on a block boundary gets a full block of PKCS#7 padding, so an
        // empty final input still gives 16 bytes.
        assertEquals(16, Crypto.aes128_cbc_pkcs7_finalize(ctx, new byte[0]).length);
    }

    @Test
    public void secretOfWrongSizeIsRejected() {
        // A 15-byte secret fails at init.
        assertThrows(IllegalArgumentException.class, () -> channel(false, new byte[15]));
    }

    @Test
    public void differentSecretsFailTheFirstRecord() throws Exception {
        SecureChannelManager client = channel(false, SECRET);
        SecureChannelManager server = channel(true, "fedcba9876543210".getBytes());
        // The handshake pumps through without an error even though the secrets differ.
        pump(client, server);
        // The first record then fails on the server.
        assertThrows(Exception.class, () -> send(client, server, "hello".getBytes()));
    }
}
