/*
 * Handles elliptic-curve keys in a raw form: public keys as bare X and Y coordinates, private keys
 * as a fixed-size scalar. generate_key_pair creates a pair and converts the public key to that raw
 * form, while _decodeKey turns raw coordinates back into a key object, which validate_public_key
 * and generate_shared_session_key rely on. The shared session key comes from ECDH between a local
 * private key object and a peer's raw public key.
 */
package com.lornera.android.secure;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.ECPointUtil;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.util.BigIntegers;

public class ECC {
    private static final int ECC_SECP256R1_PRIVATE_KEY_SIZE = 32;

    /**
     * For secp256r1 the input is the 64-byte X||Y form that generate_key_pair produces; any
     * exception thrown here is what validate_public_key treats as an invalid key.
     */
    public static ECPublicKey _decodeKey(ECC_Curves curve, byte[] bytes)
            throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException {
        // Prefix the raw X||Y coordinates with the uncompressed point marker
        byte[] uncompressed = new byte[1 + bytes.length];
        uncompressed[0] = 0x04;

        for (int i = 0; i < bytes.length; i++) {
            uncompressed[i + 1] = bytes[i];
        }

        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(curve.getName());
        // A new BouncyCastle provider instance is created on every call, and the point is decoded
        // against the named curve's parameters.
        KeyFactory fact = KeyFactory.getInstance("ECDSA", new BouncyCastleProvider());
        EllipticCurve ellipticCurve = EC5Util.convertCurve(ecSpec.getCurve(), ecSpec.getSeed());
        ECPoint point = ECPointUtil.decodePoint(ellipticCurve, uncompressed);
        ECParameterSpec pSpec = EC5Util.convertSpec(ellipticCurve, ecSpec);
        ECPublicKey pubKey = (ECPublicKey) fact.generatePublic(new ECPublicKeySpec(point, pSpec));

        return pubKey;
    }

    /**
     * X.509 encoding wraps the key; the public key bit string of an uncompressed point is 0x04
     * then X then Y, so dropping its first byte leaves 64 bytes for secp256r1.
     */
    private static byte[] _rawPublicKey(PublicKey key) {
        byte[] encoded = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
        byte[] raw = new byte[encoded.length - 1];
        System.arraycopy(encoded, 1, raw, 0, encoded.length - 1);

        return raw;
    }

    public static ECCKeyPair generate_key_pair(ECC_Curves curve) throws Exception {
        ECCKeyPair keyPair = new ECCKeyPair();

        ECGenParameterSpec ecGenSpec = new ECGenParameterSpec(curve.getName());
        // Uses the platform's default provider, while decoding and ECDH pass a BouncyCastle
        // provider explicitly.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");

        generator.initialize(ecGenSpec);
        KeyPair pair = generator.generateKeyPair();
        ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
        ECPrivateKey privateKey = (ECPrivateKey) pair.getPrivate();

        keyPair.setPrivateKey(privateKey);
        keyPair.setPrivate(privateKey.getS().toByteArray());
        keyPair.setPublic(_rawPublicKey(publicKey));

        // For SECP256R1 the raw private key is always 32 bytes: without that sign byte, and with
        // the leading zero bytes a small scalar loses in toByteArray
        if (curve == ECC_Curves.ECC_SECP256R1 && keyPair.getPrivate().length != ECC_SECP256R1_PRIVATE_KEY_SIZE) {
            // Pads or strips to exactly 32 bytes: a 33-byte array with a leading 0x00 loses that
            // byte, and a 31-byte value gains one leading zero.
            byte[] trimmedKey = BigIntegers.asUnsignedByteArray(ECC_SECP256R1_PRIVATE_KEY_SIZE, privateKey.getS());
            keyPair.setPrivate(trimmedKey);
        }

        return keyPair;
    }

    /**
     * Returns false for any failure, including a wrong length or a point off the curve.
     */
    public static boolean validate_public_key(ECC_Curves curve, byte[] public_key) {
        try {
            _decodeKey(curve, public_key);

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * ECDH's result is the shared point's X coordinate, 32 bytes for secp256r1; the private key
     * must be on the same curve as the peer key.
     */
    public static byte[] generate_shared_session_key(ECC_Curves curve, byte[] public_key, ECPrivateKey key)
            throws Exception {
        byte[] sharedSecret;

        KeyAgreement ka = KeyAgreement.getInstance("ECDH", new BouncyCastleProvider());
        ka.init(key);

        ECPublicKey publicKey = _decodeKey(curve, public_key);
        ka.doPhase(publicKey, true);
        sharedSecret = ka.generateSecret();

        return sharedSecret;
    }

}
