/*
 * Wraps cryptographic primitives as static calls over small context objects: AES-CBC with PKCS7
 * padding, HMAC-SHA256, HKDF-SHA256 key derivation and random bytes. The AES and HMAC parts each
 * follow a new, update, finalize order, where the context returned by new carries the cipher or
 * Mac state through update calls until finalize. AES failures are mostly reported as null return
 * values, so callers have to check them.
 */
package com.lornera.android.secure;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.params.HKDFParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class Crypto {
    private static final int SHA256_BYTE_SIZE = 32;
    private static final int AES128_BLOCK_SIZE = 16;

    public static AES128_CBC_PKCS7_CTX aes128_cbc_pkcs7_ctx_new (boolean forEncryption, byte[] key, byte[] iv) {
        AES128_CBC_PKCS7_CTX ctx = new AES128_CBC_PKCS7_CTX();

        // If the caller has a specific IV, then check the length. Otherwise just generate a random IV.
        if (iv != null && iv.length != AES128_BLOCK_SIZE) {
            Log.e("Rhombus", "IV len invalid");
            // Callers get null, not an exception, for an IV of any length other than 16.
            return null;
        } else if (iv == null){
            iv = new byte[AES128_BLOCK_SIZE];

            SecureRandom ranGen = new SecureRandom();
            ranGen.nextBytes(iv);
        }

        KeyParameter keyParam = new KeyParameter(key);
        CipherParameters params = new ParametersWithIV(keyParam, iv);

        // Init the BouncyCastle AES-128-CBC cipher
        BlockCipher blockCipher = new AESEngine();
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(blockCipher);
        PKCS7Padding padding = new PKCS7Padding();
        BufferedBlockCipher padded = new RhombusPaddedBufferedBlockCipher(cbcBlockCipher, padding);

        padded.init(forEncryption, params);

        // CBC decryption needs the same IV, so with a generated IV the caller can only obtain it
        // through getIv on this context.
        ctx.setIv(iv);
        ctx.setBlockCipher(padded);

        return ctx;
    }

    public static byte[] aes128_cbc_pkcs7_update (AES128_CBC_PKCS7_CTX ctx, byte[] data_in, int offsetIn, int lenIn) {
        byte[] data_out;

        // We expect that the client will call this on blocks of data that are 16 bytes in length.
        if (lenIn % AES128_BLOCK_SIZE != 0) {
            Log.e("Rhombus", "data in len invalid");
            return null;
        }

        // The result is always lenIn bytes long; clen serves only to detect that nothing was
        // produced.
        data_out = new byte[lenIn];

        int clen = ctx.getBlockCipher().processBytes(data_in, offsetIn, lenIn, data_out, 0);
        if (clen <= 0) {
            Log.i("Rhombus", "no bytes produced - len: " + clen);
            return null;
        }

        return data_out;
    }

    public static byte[] aes128_cbc_pkcs7_finalize (AES128_CBC_PKCS7_CTX ctx, byte[] data_in) throws Exception {
        byte[] data_final;
        int data_index = 0;

        if (data_in != null) {
            // make a final call to update here with the remaining data (if any) before finalize
            byte[] updatedBytes = aes128_cbc_pkcs7_update(ctx, data_in, 0, data_in.length);
            // update gives null for input it refuses, and for input that gives no bytes yet
            if (updatedBytes == null) {
                // A null with a valid length means only that no bytes came out yet, so processing
                // continues with an empty prefix; only a wrong length is an error.
                if (data_in.length % AES128_BLOCK_SIZE != 0) {
                    throw new Exception("data in len invalid");
                }
                updatedBytes = new byte[0];
            }

            // One extra block leaves room for what doFinal writes, at most one block.
            data_final = new byte[updatedBytes.length + AES128_BLOCK_SIZE];
            System.arraycopy(updatedBytes, 0, data_final, 0, updatedBytes.length);

            data_index = updatedBytes.length;
        } else {
            // Without input, the output only holds the final block
            data_final = new byte[AES128_BLOCK_SIZE];
        }

        // Decryption strips the padding, so the result ends where doFinal stopped writing.
        int finalLength = ctx.getBlockCipher().doFinal(data_final, data_index);

        // Trims to the bytes written; e.g. a 16-byte update result and a doFinal length of 16 give
        // 32 bytes.
        return Arrays.copyOf(data_final, data_index + finalLength);
    }

    public static HMAC_SHA256_CTX hmac_sha256_ctx_new (byte[] key) throws Exception {
        HMAC_SHA256_CTX ctx = new HMAC_SHA256_CTX();

        // Exceptions from a missing algorithm or a rejected key propagate from here to the caller.
        Mac sha256_HMAC = Mac.getInstance(HmacAlgorithms.HMAC_SHA_256.toString());
        SecretKeySpec secret_key = new SecretKeySpec(key, HmacAlgorithms.HMAC_SHA_256.toString());
        sha256_HMAC.init(secret_key);

        ctx.setCtx(sha256_HMAC);

        return ctx;
    }

    /**
     * Any failure, such as an offset and length past the array end, is turned into false.
     */
    public static boolean hmac_sha256_update (HMAC_SHA256_CTX ctx, byte[] dataIn, int offsetIn, int lenIn) {
        try {
            ctx.getCtx().update(dataIn, offsetIn, lenIn);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static byte[] hmac_sha256_finalize (HMAC_SHA256_CTX ctx) {
        byte[] EMPTY_BYTES = new byte[0];
        // doFinal also resets the Mac to its keyed start state, so the same context can compute a
        // fresh HMAC afterwards.
        return ctx.getCtx().doFinal(EMPTY_BYTES);
    }

    /**
     * Derives a 16-byte key with HKDF over SHA-256, sized by the AES block constant.
     */
    public static byte[] generate_encryption_key (byte[] ikmData, byte[] salt, byte[] info) {
        byte[] key = new byte[AES128_BLOCK_SIZE];

        HKDFParameters params = new HKDFParameters(ikmData, salt, info);
        HKDFBytesGenerator hkdfGen = new HKDFBytesGenerator(new SHA256Digest());

        hkdfGen.init(params);
        hkdfGen.generateBytes(key, 0, key.length);

        return key;
    }

    public static void generate_random_number (byte[] dest, int size) {
        SecureRandom ranGen = new SecureRandom();
        for (int i = 0; i < size; i++) {
            ranGen.nextBytes(dest);
        }
    }

}
