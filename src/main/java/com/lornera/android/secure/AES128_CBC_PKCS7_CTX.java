/*
 * Holds the IV and the initialised padded AES-CBC cipher that Crypto.aes128_cbc_pkcs7_ctx_new
 * builds, so later update and finalize calls continue the same cipher stream.
 */
package com.lornera.android.secure;

import org.spongycastle.crypto.BufferedBlockCipher;

public class AES128_CBC_PKCS7_CTX {
    private byte[] _iv;
    private BufferedBlockCipher _blockCipher;

    public byte[] getIv() {
        return _iv;
    }

    public void setIv(byte[] iv) {
        _iv = iv;
    }

    public BufferedBlockCipher getBlockCipher() {
        return _blockCipher;
    }

    public void setBlockCipher(BufferedBlockCipher blockCipher) {
        _blockCipher = blockCipher;
    }
}
