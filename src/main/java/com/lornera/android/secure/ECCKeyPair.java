/*
 * Carries the three forms of one key pair that ECC.generate_key_pair fills: the raw public X||Y
 * bytes, the raw private scalar, and the private key object that ECDH uses.
 */
package com.lornera.android.secure;

import java.security.interfaces.ECPrivateKey;

public class ECCKeyPair {
    private byte[] _public;
    private byte[] _private;
    private ECPrivateKey _privateKey;

    public byte[] getPublic() {
        return _public;
    }

    public void setPublic(byte[] value) {
        this._public = value;
    }

    public byte[] getPrivate() {
        return _private;
    }

    public void setPrivate(byte[] value) {
        this._private = value;
    }

    public ECPrivateKey getPrivateKey() {
        return _privateKey;
    }

    public void setPrivateKey(ECPrivateKey value) {
        this._privateKey = value;
    }
}
