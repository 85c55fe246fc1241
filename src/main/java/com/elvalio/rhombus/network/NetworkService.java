/*
 * Sends HTTPS requests for a React Native bridge. Trust is limited to two bundled root
 * certificates, and the connection presents a client certificate held in the Android keystore.
 * sendRequest reads its settings from an options map, builds the connection through
 * createConnection and getSSLContext, and returns the status, joined headers and body in a
 * RequestStatus; any exception becomes an error message instead. authenticate sends a CSR for a
 * fresh RSA key pair that it keeps in a static field. On a 2xx reply, storeAuthCredentials saves
 * the returned certificate with that key and stores the session cookie, encrypted under the
 * certificate's public key, in shared preferences. All calls share static state: the pending key
 * pair, the cached certificates and the client IP value.
 */
package com.elvalio.rhombus.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.elvalio.rhombus.BuildConfig;
import com.elvalio.rhombus.pki.CsrHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public class NetworkService {

    /**
     * sendRequest fills result on success and leaves errorMessage null. On failure result is null
     * and errorMessage holds the exception's message, which can itself be null.
     */
    public static class RequestStatus {
        public RequestStatus(WritableMap result, String errorMessage) {
            this.result = result;
            this.errorMessage = errorMessage;
        }

        public WritableMap result;
        public  String errorMessage;
    }

    private static final String LOG_TAG = "NetworkService";
    /**
     * PKCS#1 v1.5 padding caps the plaintext at key size minus 11 bytes, so with the 2048-bit keys
     * made in authenticate a cookie can be at most 245 bytes.
     */
    private static final String CIPHER_ALGO = "RSA/ECB/PKCS1Padding";
    /**
     * getCipherSafe picks this provider or the next one by API level.
     */
    private static final String ANDROID_PROVIDER_OVER_M = "AndroidKeyStoreBCWorkaround";
    private static final String ANDROID_PROVIDER_UNDER_M = "AndroidOpenSSL";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * One alias holds both the private key from authenticate and the certificate issued for it.
     * getSSLContext hands the whole keystore to its key manager, so this entry becomes the TLS
     * client identity.
     */
    private static final String KEY_STORE_ENTRY_CLIENT_CERT = "rhombusClient";
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final String SESSION_COOKIE_PREFS_KEY = "sessionCookie";
    private static final String ENCRYPTED_PREFS_NAME = "com.elvalio.private";
    private static Certificate rhombusRootCa;
    private static Certificate godaddyRootCa;
    private static Certificate itgWildcardCert;
    private static Certificate itgCoreFrontCert;
    /**
     * authenticate sets this once a CSR is built, and setClientCert uses it and then clears it. A
     * certificate can only be stored after the authenticate call that made its key.
     */
    private static KeyPair mLastKeyPair;
    private static final String RHOMBUS_MY_IP = "RHOMBUS_MY_IP";
    /**
     * Taken from the RHOMBUS_MY_IP request header whenever createConnection sees it, and replayed
     * as a header on imageRequest.
     */
    public static String ipAddress;


    /**
     * convert a Map of strings to a WritableMap for the react-native bridge
     */
    private static WritableMap mapToReact(Map<String, String> src) {
        WritableMap exported = Arguments.createMap();
        for (Map.Entry<String, String> entry : src.entrySet()) {
            String val = entry.getValue();
            exported.putString(entry.getKey(), val);
        }
        return exported;
    }

    /**
     * merge copies every entry of the read-only bridge map into a new map, so authenticate can add
     * its own keys.
     */
    private static WritableMap readableToWritableMap(ReadableMap src) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.merge(src);
        return writableMap;
    }

    /**
     * Reads the option keys requestBody, quiet, responseHasAuthCredentials, method (default POST),
     * headers, jsonResponse and authCookie. An HTTP error status is still returned as a result,
     * not as an error.
     */
    public static RequestStatus sendRequest(Context context, String urlString, ReadableMap options) {
        HttpsURLConnection connection = null;
        try {
            String requestBody = getRequestBody(options);
            // quiet turns off the three debug logs that would print the options, the request body
            // and the response body. authenticate sets it.
            boolean quietMode = options.hasKey("quiet") && options.getBoolean("quiet");
            if (!quietMode) {
                Log.d(LOG_TAG, "sendRequest:" + urlString + " options:"+options);
            }
            boolean responseHasAuthCredentials = options.hasKey("responseHasAuthCredentials") && options.getBoolean("responseHasAuthCredentials");
            long startTime = System.nanoTime();
            String method = "POST";
            if (options.hasKey("method")) {
                // Upper-casing lets "post" match the POST checks here and in createConnection.
                method = options.getString("method").toUpperCase();
            }

            connection = createConnection(context, urlString, options);
            if (!quietMode) {
                Log.d(LOG_TAG, "sendRequest:" + urlString + " requestBody:" + requestBody);
            }
            if ("POST".equals(method)) {
                // The body is written only for POST, and only before getResponseCode, because that
                // call sends the request. Other methods ignore requestBody.
                writeToConnection(connection, requestBody);
            }

            int responseCode = connection.getResponseCode();
            // If the error status has no readable stream, readResponseBody returns "{}".
            String responseBody = readResponseBody(connection, responseCode);
            long finishTime = System.nanoTime();
            if (!quietMode) {
                Log.d(LOG_TAG, "sendRequest:" + responseCode + ":" + urlString + " (" + TimeUnit.NANOSECONDS.toMillis(finishTime - startTime) + " ms, " + responseBody.length() + " chars) responseBody:" + responseBody);
            }
            // Credentials are saved only for 2xx replies. A body that is not JSON throws here, and
            // the catch below turns the whole call into an error status.
            if (responseHasAuthCredentials && responseCode >= 200 && responseCode < 300) {
                storeAuthCredentials(context, connection, new JSONObject(responseBody));
            }

            WritableMap result = Arguments.createMap();
            result.putInt("status", responseCode);
            result.putMap("headers", mapToReact(getResponseHeaders(connection)));
            result.putString("body", responseBody);

            return new RequestStatus(result, null);
        } catch (Exception e) {
            // Every failure, from building the URL to parsing JSON, ends up here.
            Log.w(LOG_TAG, "sendRequest exception: " + e);
            Log.i(LOG_TAG, "sendRequest stack trace: " + Arrays.toString(e.getStackTrace()));
            return new RequestStatus(null, e.getMessage());
        } finally {
            // The connection is released on both the success path and the failure path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns "{}" when the key is missing or its value is null, so a POST always sends at least
     * an empty JSON object.
     */
    private static String getRequestBody(ReadableMap options) {
        if (options.hasKey("requestBody")) {
            String requestBody = options.getString("requestBody");
            if (requestBody != null) {
                return requestBody;
            }
        }
        return "{}";
    }

    /**
     * Fetches an image with GET and only the base headers. It returns null on any exception,
     * including an error status that makes getInputStream throw, and when BitmapFactory cannot
     * decode the stream.
     */
    public static Bitmap imageRequest(Context context, String urlString) {
        HttpsURLConnection connection = null;
        try {
            connection = createBasicConnection(context, urlString);
            connection.setRequestMethod("GET");
            // Set only after some earlier sendRequest carried a RHOMBUS_MY_IP header.
            if (ipAddress != null) {
                connection.setRequestProperty(RHOMBUS_MY_IP, ipAddress);
            }
            Log.i(LOG_TAG, "Image Start:"+connection.getRequestMethod() + " Url:"+urlString + " Headers:" + connection.getRequestProperties());
            int responseCode = connection.getResponseCode();
            Log.i(LOG_TAG, "Image Finish:"+connection.getRequestMethod() + ":"+responseCode + " Url:"+urlString);
            final InputStream body = connection.getInputStream();
            return BitmapFactory.decodeStream(body);
        } catch (Exception e) {
            Log.e(LOG_TAG, "imageRequest exception: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes the base64 DER certificate, stores it as a one-element chain beside the pending
     * private key, then clears the pending key pair.
     */
    private static void setClientCert(String certificate) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        if (mLastKeyPair == null) {
            Log.e(LOG_TAG, "No KeyPair present to associate with the provided client cert");
        }

        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        // An AndroidKeyStore instance must be loaded before it can be read or written, and it
        // takes no input stream.
        ks.load(null);
        byte[] certDerBytes = Base64.decode(certificate);
        Certificate[] certChain = new Certificate[] {
                CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certDerBytes))
        };
        // setKeyEntry replaces any entry already under this alias, so a new authentication
        // overwrites the old identity.
        ks.setKeyEntry(KEY_STORE_ENTRY_CLIENT_CERT, mLastKeyPair.getPrivate(), null, certChain);
        mLastKeyPair = null;
    }

    /**
     * Encrypts the cookie with the stored certificate's public key, so only the keystore's private
     * key can recover it, and saves it as base64. The client certificate must be stored first;
     * storeAuthCredentials keeps that order. commit writes synchronously.
     */
    private static void setSessionCookie(Context context, String cookie) throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_STORE_ENTRY_CLIENT_CERT, null);
        PublicKey publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();

        Cipher cipher = getCipherSafe();
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Uses the platform default charset; getSessionCookieValue decodes with the same default.
        byte[] cookieBytes = cookie.getBytes();
        byte[] encryptedBytes = cipher.doFinal(cookieBytes);
        String encodedCookie = Base64.toBase64String(encryptedBytes);
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENCRYPTED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences
                .edit()
                .putString(SESSION_COOKIE_PREFS_KEY, encodedCookie)
                .commit();
    }

    /**
     * Undoes setSessionCookie: it decodes the base64, decrypts with the private key under the
     * shared alias, and returns null when no cookie was saved.
     */
    public static String getSessionCookieValue(Context context) throws Exception {
        String sessionCookie = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENCRYPTED_PREFS_NAME, Context.MODE_PRIVATE);
        String encodedCookie = sharedPreferences.getString(SESSION_COOKIE_PREFS_KEY, null);

        if (encodedCookie != null) {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);

            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) ks.getEntry(KEY_STORE_ENTRY_CLIENT_CERT, null)).getPrivateKey();

            Cipher cipher = getCipherSafe();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedBytes = cipher.doFinal(Base64.decode(encodedCookie));
            sessionCookie = new String(decryptedBytes);
        }

        return sessionCookie;
    }

    /**
     * Deletes the keystore identity and clears every key in the preferences file, not just the
     * cookie. After this, getSessionCookieValue returns null and TLS connections have no client
     * certificate.
     */
    public static void forgetCredentials(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null); // will initialize entries
        ks.deleteEntry(KEY_STORE_ENTRY_CLIENT_CERT);
        SharedPreferences sharedPreferences = context.getSharedPreferences(ENCRYPTED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * API levels below M use one provider and later levels use the other. Any lookup failure is
     * rethrown unchecked, so callers need not declare it.
     */
    private static Cipher getCipherSafe() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Cipher.getInstance(CIPHER_ALGO, ANDROID_PROVIDER_UNDER_M);
            }

            return Cipher.getInstance(CIPHER_ALGO, ANDROID_PROVIDER_OVER_M);
        } catch (Exception e) {
            throw new RuntimeException("getCipher: Failed to get an instance of Cipher", e);
        }
    }

    /**
     * Expects a JSON reply with a base64 DER "cert". Failures are only logged, so sendRequest
     * still reports success even when nothing was stored.
     */
    private static void storeAuthCredentials(Context context, HttpsURLConnection connection, JSONObject json) {
        Log.d(LOG_TAG, "storeAuthCredentials:" + json);
        if (json == null) {
            Log.e(LOG_TAG, "storeAuthCredentials: missing JSON object");
            return;
        }
        String cert = json.optString("cert");
        if (cert == null) {
            Log.e(LOG_TAG, "storeAuthCredentials: missing cert property on JSON object");
            return;
        }
        try {
            setClientCert(cert);
            // getHeaderField returns a single Set-Cookie value even if the server sent several.
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps only the name=value part: "sid=abc; Path=/; HttpOnly" is stored as
                // "sid=abc".
                setSessionCookie(context, cookie.split(";", 2)[0]);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "storeAuthCredentials: Failed to save client cert", e);
        }
    }

    /**
     * Makes a new 2048-bit RSA key pair on each call and posts its CSR with authData, the app
     * details and the client type. A key generation or CSR failure throws a RuntimeException
     * instead of returning a RequestStatus.
     */
    public static RequestStatus authenticate(Context context, String urlString, ReadableMap authData, ReadableMap headers) {
        Log.d(LOG_TAG, "authenticate" + urlString);
        String csr;
        try {
            // generate key pair
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048, new SecureRandom());
            KeyPair keyPair = keyGen.generateKeyPair();

            // generate csr
            csr = Base64.toBase64String(CsrHelper.generateCSR(keyPair, "ignored_cn").getEncoded());
            // Stored only after the CSR succeeds, so a failed attempt leaves any earlier pending
            // key in place.
            mLastKeyPair = keyPair;
        } catch (Exception e) {
            throw new RuntimeException("Cannot perform operation necessary for appropriate security", e);
        }

        WritableMap args = readableToWritableMap(authData);
        args.putString("appName", BuildConfig.APPLICATION_ID);
        args.putString("appVersion", BuildConfig.VERSION_NAME);

        args.putString("appOs", getOsInfo());
        args.putString("csr", csr);
        args.putString("clientType", "ANDROID");
        // toHashMap flattens the bridge map, including nested maps from authData, into the JSON
        // body.
        JSONObject jsonObject = new JSONObject(args.toHashMap());
        String requestBody = jsonObject.toString();
        WritableMap options = Arguments.createMap();
        options.putMap("headers", readableToWritableMap(headers));
        options.putMap("args", args);
        options.putBoolean("responseHasAuthCredentials", true);
        options.putBoolean("jsonResponse", true);
        // keep credentials out of the request logs
        options.putBoolean("quiet", true);
        options.putString("requestBody", requestBody);
        return sendRequest(context, urlString, options);
    }

    /**
     * Joins make, model and release, then replaces whitespace runs with underscores: "Maker",
     * "Phone X", "10" becomes "Maker:Phone_X:10".
     */
    private static String getOsInfo() {
        return (Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE).replaceAll("\\s+", "_");
    }

    /**
     * Each call builds a new SSLContext, which reloads both keystores; the certificates themselves
     * are cached. A non-https URL fails the cast, and each caller's catch handles that.
     */
    private static HttpsURLConnection createBasicConnection(Context context, String urlString) throws Exception {
        URL url = new URL(urlString);
        SSLContext sslContext = getSSLContext(context);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("x-auth-scheme", "mobile");
        return connection;
    }

    /**
     * Custom headers are applied after the defaults, so they can override Content-Type, Accept and
     * Cookie. Content-Type is JSON for every method.
     */
    private static HttpsURLConnection createConnection(Context context, String urlString, ReadableMap options) throws Exception {
        boolean quietMode = options.hasKey("quiet") && options.getBoolean("quiet");
        String method = "POST";
        if (options.hasKey("method")) {
            method = options.getString("method").toUpperCase();
        }
        ReadableMap headers = options.hasKey("headers") ? options.getMap("headers") : null;
        boolean isJsonResponse = options.hasKey("jsonResponse") && options.getBoolean("jsonResponse");

        String cookie = null;
        if (options.hasKey("authCookie")) {
            cookie = options.getString("authCookie");
        }

        HttpsURLConnection connection = createBasicConnection(context, urlString);
        connection.setRequestMethod(method);
        if ("POST".equals(method)) {
            // Output must be enabled before writeToConnection asks for the output stream.
            connection.setDoOutput(true);
            connection.setDoInput(true);
        }
        connection.setRequestProperty("Content-Type", "application/json");
        if (isJsonResponse) {
            connection.setRequestProperty("Accept", "application/json");
        }
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (headers != null) {
            for (ReadableMapKeySetIterator iter = headers.keySetIterator(); iter.hasNextKey(); ) {
                String key = iter.nextKey();
                connection.setRequestProperty(key, headers.getString(key));
            }
            // Records the client IP header in the static field so imageRequest can send it later.
            if (headers.hasKey(RHOMBUS_MY_IP)) {
                ipAddress = headers.getString(RHOMBUS_MY_IP);
            }
        }

        return connection;
    }

    /**
     * Fixed-length streaming sends a Content-Length header and skips internal buffering. The
     * length counts bytes, not characters: "é" is one char but two bytes in UTF-8.
     */
    private static void writeToConnection(HttpsURLConnection connection, String string) throws IOException {
        byte[] bytes = string.getBytes();
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
        out.write(bytes);
        // Flushing is enough because the following getResponseCode completes the request.
        out.flush();
    }

    /**
     * HttpURLConnection reports the status line under a null key, so it is skipped. Repeated
     * headers are joined, so values "a=1" and "b=2" become "a=1, b=2".
     */
    private static Map<String, String> getResponseHeaders(HttpsURLConnection connection) {
        Iterator<Map.Entry<String, List<String>>> iter = connection.getHeaderFields().entrySet().iterator();
        Map<String, String> responseHeaders = new HashMap<>();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> entry = iter.next();
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (key != null) {
                responseHeaders.put(key, TextUtils.join(", ", values));
            }
        }

        return responseHeaders;
    }

    /**
     * Reads line by line and appends '\n' to each line, so the text always ends in a newline and
     * CRLF becomes LF. Only FileNotFoundException, which the connection throws for some error
     * statuses, becomes "{}"; other IOExceptions go to sendRequest's catch.
     */
    private static String readResponseBody(HttpsURLConnection connection, int responseCode) throws IOException {
        try {
            InputStream responseInputStream = connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(responseInputStream));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            responseInputStream.close();
            return sb.toString();
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "Exception reading response " + responseCode);
            return "{}";
        }
    }

    /**
     * Parses one X.509 certificate from the app's assets.
     */
    private static Certificate readCertificate(Context context, String certificatePath) throws CertificateException, IOException {
        Log.d(LOG_TAG, "Loading certificate " + certificatePath);
        BufferedInputStream input = new BufferedInputStream(context.getAssets().open(certificatePath));

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca = cf.generateCertificate(input);
        Log.d(LOG_TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
        return ca;
    }

    /**
     * Loads each certificate only once per process and caches it in static fields that every later
     * getSSLContext call reuses.
     */
    private static void readAllCertificates(Context context) throws CertificateException, IOException {
        if (rhombusRootCa == null) {
            rhombusRootCa = readCertificate(context, "rhombus-root-ca.der");
        }
        if (godaddyRootCa == null) {
            godaddyRootCa = readCertificate(context, "godaddy-root-ca.der");
        }
        if (itgWildcardCert == null) {
            itgWildcardCert = readCertificate(context, "rhombus-wildcard-itg.der");
        }
        if (itgCoreFrontCert == null) {
            itgCoreFrontCert = readCertificate(context, "rhombus-core-front-itg.der");
        }
    }

    /**
     * Trusts only the two bundled roots, not the system CA store, and offers whatever client key
     * sits in the AndroidKeyStore.
     */
    public static SSLContext getSSLContext(Context context) throws Exception {
        String trustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

        // Create a KeyStore for our trusted CA's
        String caKeyStoreType = KeyStore.getDefaultType();
        KeyStore caKeyStore = KeyStore.getInstance(caKeyStoreType);
        // Loading with null creates an empty in-memory keystore to hold the trusted roots.
        caKeyStore.load(null, null);

        NetworkService.readAllCertificates(context);
        caKeyStore.setCertificateEntry("rhombus-root", rhombusRootCa);
        caKeyStore.setCertificateEntry("godaddy", godaddyRootCa);

        // Create a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
        trustManagerFactory.init(caKeyStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // fetch key manager
        KeyStore clientKeyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        clientKeyStore.load(null);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        // The AndroidKeyStore takes no password. Without a stored client entry, no client
        // certificate is offered.
        kmf.init(clientKeyStore, null);
        KeyManager[] keyManagers = kmf.getKeyManagers();

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source.
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext;
    }

    /**
     * Sets the TLS SNI host name. Android N and later use SSLParameters, which replaces any server
     * names already set. Older versions use SSLCertificateSocketFactory when the factory is one,
     * and otherwise call setHostname by reflection. A failed reflective call is only logged, so
     * the handshake goes ahead without SNI.
     */
    public static void setSNIHost(SSLSocketFactory factory, SSLSocket socket, String hostname) {
        Log.i(LOG_TAG, "Setting SNI host:" + hostname);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i(LOG_TAG, "Setting SNI '" + hostname + "' via SSLParameters");
            SNIHostName sniHostName = new SNIHostName(hostname);
            SSLParameters sslParameters = socket.getSSLParameters();
            List<SNIServerName> sniHosts = new ArrayList<>(1);
            sniHosts.add(sniHostName);
            sslParameters.setServerNames(sniHosts);
            socket.setSSLParameters(sslParameters);
        } else if (factory instanceof SSLCertificateSocketFactory) {
            Log.i(LOG_TAG, "Setting SNI '" + hostname + "' via SSLCertificateSocketFactory");
            ((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
        } else {
            Log.i(LOG_TAG, "Setting SNI '" + hostname + "' via reflection");
            try {
                socket.getClass().getMethod("setHostname", String.class).invoke(socket, hostname);
            } catch (Throwable error) {
                Log.e(LOG_TAG, "Could not call SSLSocket#setHostname(String) method ", error);
            }
        }
    }
}
