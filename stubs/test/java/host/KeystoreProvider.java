// Stand-in for the phone's key store (Android Keystore is part of the device, not a library): a
// java.security.Provider giving KeyStore "AndroidKeyStore" (in memory, entries kept across
// getInstance calls as on the phone), Cipher "RSA/ECB/PKCS1Padding" under the provider names
// NetworkService asks for, and KeyManagerFactory "X509" over the JVM's SunX509.
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.AlgorithmParameters;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * Departs from the phone's key store in what it hands back: entries live only in a static map for
 * the life of the JVM, and their dates and streams are handled as noted below.
 */
public class KeystoreProvider extends Provider {
    /** Alias to its key (null for a certificate entry) and chain, shared by every KeyStore instance. */
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    private KeystoreProvider(String name) {
        super(name, "1.0", "In-memory stand-in for the phone's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
        put("KeyManagerFactory.X509", X509KeyManagerFactory.class.getName());
    }

    /** Installs the provider under the names NetworkService uses; later calls do nothing. */
    public static synchronized void install() {
        for (String name : new String[]{"AndroidKeyStore", "AndroidKeyStoreBCWorkaround"}) {
            if (Security.getProvider(name) == null) {
                Security.addProvider(new KeystoreProvider(name));
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] entry = ENTRIES.get(alias);
            // The key comes back as the very object stored, so a private key put here stays
            // readable, unlike the phone, where a stored private key comes back as a key-store
            // handle whose encoding is null.
            return entry == null ? null : (Key) entry[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null || entry[0] == null ? null : ((Certificate[]) entry[1]).clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : ((Certificate[]) entry[1])[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            // Gives the time of each call rather than when the entry was set, unlike the phone's
            // key store, which returns the creation date it recorded.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[]{key, chain.clone()});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not stored");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Object[]{null, new Certificate[]{cert}});
        }
        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public int engineSize() {
            return ENTRIES.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias) && ENTRIES.get(alias)[0] != null;
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.containsKey(alias) && ENTRIES.get(alias)[0] == null;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object[]> entry : ENTRIES.entrySet()) {
                if (((Certificate[]) entry.getValue()[1])[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }
        /** As on the phone, entries need no password. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object[] entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            Certificate[] chain = (Certificate[]) entry[1];
            return entry[0] == null ? new KeyStore.TrustedCertificateEntry(chain[0])
                    : new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], chain);
        }
        /**
         * Does nothing here, while the phone's key store refuses to be written to a stream and
         * throws UnsupportedOperationException.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        /**
         * Ignores the stream, while the phone's key store accepts only a null stream and throws
         * for any other.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The JVM's RSA cipher, reached under the phone's provider names. */
    public static class RsaCipher extends CipherSpi {
        private final Cipher cipher;

        public RsaCipher() throws Exception {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }
        @Override protected void engineSetMode(String mode) {
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }
        @Override protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }
        @Override protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }
        @Override protected byte[] engineGetIV() {
            return cipher.getIV();
        }
        @Override protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }

    /** The JVM's SunX509 key managers, under the name the phone uses. */
    public static class X509KeyManagerFactory extends KeyManagerFactorySpi {
        private final KeyManagerFactory factory;

        public X509KeyManagerFactory() throws Exception {
            factory = KeyManagerFactory.getInstance("SunX509");
        }
        @Override protected void engineInit(KeyStore ks, char[] password) throws java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException {
            factory.init(ks, password);
        }
        @Override protected void engineInit(ManagerFactoryParameters spec) throws java.security.InvalidAlgorithmParameterException {
            factory.init(spec);
        }
        @Override protected KeyManager[] engineGetKeyManagers() {
            return factory.getKeyManagers();
        }
    }
}
