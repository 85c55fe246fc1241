package com.elvalio.rhombus.pki;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.KeyPair;

public class CsrHelper {
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * A PKCS#10 request for the key pair's public key with subject CN=cn, signed with its private key.
     */
    public static PKCS10CertificationRequest generateCSR(KeyPair keyPair, String cn) throws OperatorCreationException {
        return new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + cn), keyPair.getPublic())
                .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate()));
    }
}
