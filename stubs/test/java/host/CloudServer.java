// Stand-in for the cloud API server (it can't be reached from here): HTTPS and WSS on 127.0.0.1,
// ports chosen at start, with a certificate issued by the stub CA whose certificate ships as
// rhombus-root-ca.der. Refusals answer 404: of the error statuses, the JVM's HttpURLConnection
// reads only 404 and 410 the way Android's reads them all (FileNotFoundException). It serves login (signs the request's CSR), API POSTs that need the session
// or the client certificate, PNG images, DASH clips, a live H.264 stream and a STOMP 1.2 broker.
// A clip is 60 two-second segments of one solid blue 64x48 picture: clip-init.mp4 and
// clip-segment.m4s in stubs/test/resources/host/ were made once with Debian's ffmpeg,
//   ffmpeg -f lavfi -i color=c=0x3366cc:s=64x48:r=1:d=2 -c:v libx264 -profile:v baseline -pix_fmt yuv420p
//     -x264-params keyint=2:scenecut=0 -bsf:v filter_units=remove_types=6 -f dash -seg_duration 2
//     -init_seg_name init.mp4 -media_seg_name 'seg-$Number$.m4s' out.mpd
// (init.mp4 and seg-1.m4s), and the one segment is served as each seg-N with its decode time set.
package host;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import ua.naiksoftware.stomp.dto.StompMessage;

public class CloudServer implements AutoCloseable {
    public static final int FRAMERATE = 12;
    private static final String SESSION = "SESSION=";
    /** A clip is this many 2-second segments. */
    private static final int CLIP_SEGMENTS = 60;

    private final String user;
    private final String password;
    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final byte[] clipInit = resource("clip-init.mp4");
    private final byte[] clipSegment = resource("clip-segment.m4s");
    private final SSLServerSocket https;
    private final ExecutorService connections = Executors.newCachedThreadPool();
    private final Broker wss;
    private final ScheduledExecutorService streams = Executors.newScheduledThreadPool(2);
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Clip ids with a DASH manifest; "error" answers 500, any other 404. */
    public final Set<String> clips = ConcurrentHashMap.newKeySet();
    /** Each request: "METHOD path Cookie=.. x-auth-scheme=.. RHOMBUS_MY_IP=..". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** First epoch milliseconds the live stream stamps its frames with. */
    public volatile long liveStartMillis = 1_600_000_000_000L;

    public CloudServer(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        caCert = (X509Certificate) certificates.generateCertificate(Files.newInputStream(Paths.get("src/main/assets/rhombus-root-ca.der")));
        Certificate serverCert = certificates.generateCertificate(Files.newInputStream(Paths.get("src/main/assets/rhombus-core-front-itg.der")));
        caKey = readKey("ca-key.der");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", readKey("server-key.der"), new char[0], new Certificate[]{serverCert, caCert});
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(trusted);
        // TLS 1.2: Java-WebSocket's server side stalls on TLS 1.3 session tickets.
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        https = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        https.setWantClientAuth(true);
        connections.execute(() -> {
            while (!https.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) https.accept();
                    connections.execute(() -> serve(socket));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    return;
                }
            }
        });

        wss = new Broker(new InetSocketAddress("127.0.0.1", 0));
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        wss.setReuseAddr(true);
        wss.start();
        synchronized (wss) {
            while (wss.getPort() == 0) {
                wss.wait(50);
            }
        }
    }

    private static PrivateKey readKey(String name) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(resource(name)));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = CloudServer.class.getResourceAsStream("/host/" + name)) {
            return in.readAllBytes();
        }
    }

    public String httpsUrl(String path) {
        return "https://127.0.0.1:" + https.getLocalPort() + path;
    }

    public String wssUrl(String path) {
        return "wss://127.0.0.1:" + wss.getPort() + path;
    }

    @Override
    public void close() throws Exception {
        streams.shutdownNow();
        https.close();
        connections.shutdownNow();
        wss.stop(1000);
    }

    private boolean hasSession(String cookie) {
        if (cookie == null) {
            return false;
        }
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith(SESSION) && sessions.contains(part.trim().substring(SESSION.length()))) {
                return true;
            }
        }
        return false;
    }

    /** One HTTP/1.1 request a connection; header names go out as written, as the real server's do. */
    private void serve(SSLSocket socket) {
        try (SSLSocket s = socket) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            Exchange exchange = new Exchange(requestLine[0], requestLine[1].split("\\?")[0], headers, s);
            try {
                handle(exchange, body);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static class Exchange {
        final String method;
        final String path;
        final Map<String, String> headers;
        final SSLSocket socket;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Exchange(String method, String path, Map<String, String> headers, SSLSocket socket) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.socket = socket;
        }
    }

    private void handle(Exchange exchange, byte[] body) throws Exception {
        String path = exchange.path;
        String cookie = exchange.headers.get("Cookie");
        requests.add(exchange.method + " " + path + " Cookie=" + cookie
                + " x-auth-scheme=" + exchange.headers.get("x-auth-scheme")
                + " RHOMBUS_MY_IP=" + exchange.headers.get("RHOMBUS_MY_IP"));
        if (path.equals("/api/login")) {
            login(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (path.startsWith("/api/")) {
            if (!hasSession(cookie) && !hasClientCertificate(exchange)) {
                send(exchange, 404, "application/json", "{\"error\":\"unauthorized\"}".getBytes());
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("path", path);
            answer.put("method", exchange.method);
            answer.put("request", body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(path.hashCode()));
        } else if (path.startsWith("/clip/")) {
            clip(exchange, path, cookie);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    private static boolean hasClientCertificate(Exchange exchange) {
        try {
            return exchange.socket.getSession().getPeerCertificates().length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks the user and password, signs the CSR with the stub CA and starts a session. */
    private void login(Exchange exchange, JSONObject request) throws Exception {
        if (!user.equals(request.optString("username")) || !password.equals(request.optString("password"))) {
            send(exchange, 404, "application/json", "{\"error\":\"invalid credentials\"}".getBytes());
            return;
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.getString("csr")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            send(exchange, 400, "application/json", "{\"error\":\"bad csr\"}".getBytes());
            return;
        }
        long now = System.currentTimeMillis();
        byte[] cert = new X509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        String session = new BigInteger(1, token).toString(16);
        sessions.add(session);
        exchange.responseHeaders.put("Set-Cookie", SESSION + session + "; Path=/; HttpOnly");
        send(exchange, 200, "application/json", new JSONObject().put("cert", Base64.getEncoder().encodeToString(cert)).toString().getBytes());
    }

    /** /clip/ID/clip.mpd, its init.mp4 and seg-N.m4s, for the session only. */
    private void clip(Exchange exchange, String path, String cookie) throws IOException {
        String[] parts = path.split("/");
        int segment = parts.length == 4 && parts[3].matches("seg-\\d{1,4}\\.m4s") ? Integer.parseInt(parts[3].substring(4, parts[3].length() - 4)) : 0;
        if (!hasSession(cookie)) {
            send(exchange, 404, "text/plain", "unauthorized".getBytes());
        } else if (parts.length < 4 || "error".equals(parts[2])) {
            send(exchange, 500, "text/plain", "server error".getBytes());
        } else if (!clips.contains(parts[2])) {
            send(exchange, 404, "text/plain", "no such clip".getBytes());
        } else if (parts[3].endsWith(".mpd")) {
            String mpd = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                    + " mediaPresentationDuration=\"PT" + CLIP_SEGMENTS * 2 + "S\" minBufferTime=\"PT1S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
                    + "<Period><AdaptationSet mimeType=\"video/mp4\" segmentAlignment=\"true\">"
                    + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"init.mp4\" media=\"seg-$Number$.m4s\" startNumber=\"1\"/>"
                    + "<Representation id=\"v\" codecs=\"avc1.42c00a\" width=\"64\" height=\"48\" bandwidth=\"5000\"/>"
                    + "</AdaptationSet></Period></MPD>";
            send(exchange, 200, "application/dash+xml", mpd.getBytes(StandardCharsets.UTF_8));
        } else if (parts[3].equals("init.mp4")) {
            send(exchange, 200, "video/mp4", clipInit);
        } else if (segment >= 1 && segment <= CLIP_SEGMENTS) {
            // The segment's tfdt (version 1: a 64-bit decode time, in the track's 16384 units a
            // second) is set to where segment N starts.
            byte[] media = clipSegment.clone();
            int tfdt = new String(media, StandardCharsets.ISO_8859_1).indexOf("tfdt");
            ByteBuffer.wrap(media).putLong(tfdt + 8, (segment - 1) * 2 * 16384L);
            send(exchange, 200, "video/mp4", media);
        } else {
            send(exchange, 404, "text/plain", "no such segment".getBytes());
        }
    }

    private static void send(Exchange exchange, int status, String type, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
        exchange.responseHeaders.put("Content-Type", type);
        exchange.responseHeaders.put("Content-Length", String.valueOf(body.length));
        exchange.responseHeaders.put("Connection", "close");
        for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = exchange.socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** An 8x8 PNG of one colour, chosen by seed. */
    static byte[] png(int seed) throws IOException {
        int size = 8;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int row = 0; row < size; row++) {
            for (int x = 0; x < size; x++) {
                int at = row * (1 + size * 3) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] compressed = new byte[raw.length + 64];
        int length = deflater.deflate(compressed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(out, "IDAT", java.util.Arrays.copyOf(compressed, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Closes every live stream socket, as a server restart does. */
    public void dropLiveStreams() {
        for (WebSocket conn : wss.getConnections()) {
            if (!wss.subscriptions.containsKey(conn)) {
                conn.close(1001, "going away");
            }
        }
    }

    /** Sends a STOMP MESSAGE to every subscriber of the destination, as a SEND from elsewhere does. */
    public void publish(String destination, String body) {
        wss.publish(destination, body);
    }

    /** An ERROR frame to each STOMP connection, as a broker refuses what it was sent. */
    public void stompError(String message) {
        for (WebSocket conn : wss.subscriptions.keySet()) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("message", message);
            conn.send(new StompMessage("ERROR", headers, null).compile());
        }
    }

    /** Live frames in the stream's format: a timestamp section, then a keyframe or P frame. */
    static byte[] livePacket(long timestampMillis, boolean keyframe) {
        byte[] nal = keyframe ? new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, 0x40} : new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9A, 0x20};
        return ByteBuffer.allocate(4 + 8 + 4 + nal.length)
                .put((byte) 2).put(new byte[]{0, 0, 8}).putLong(timestampMillis)
                .put((byte) (keyframe ? 0 : 1)).put(new byte[]{0, 0, (byte) nal.length}).put(nal).array();
    }

    private class Broker extends WebSocketServer {
        /** Connection to its subscriptions, subscription id to destination. */
        final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();

        Broker(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            requests.add("WSS " + path + " Cookie=" + handshake.getFieldValue("Cookie") + " x-auth-scheme=" + handshake.getFieldValue("x-auth-scheme"));
            if (path.startsWith("/live")) {
                if (!hasSession(handshake.getFieldValue("Cookie")) || !"mobile".equals(handshake.getFieldValue("x-auth-scheme"))) {
                    conn.close(4401, "unauthorized");
                    return;
                }
                conn.send("{\"framerate\": " + FRAMERATE + "}");
                long[] frame = {0};
                streams.scheduleAtFixedRate(() -> {
                    if (!conn.isOpen()) {
                        throw new IllegalStateException("closed");
                    }
                    long n = frame[0]++;
                    conn.send(livePacket(liveStartMillis + n * 1000 / FRAMERATE, n % FRAMERATE == 0));
                }, 0, 1000 / FRAMERATE, TimeUnit.MILLISECONDS);
            } else {
                subscriptions.put(conn, new ConcurrentHashMap<>());
            }
        }

        @Override
        public void onMessage(WebSocket conn, String data) {
            StompMessage frame = StompMessage.from(data);
            Map<String, String> subscribed = subscriptions.get(conn);
            if (frame == null || subscribed == null) {
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            switch (frame.getStompCommand()) {
                case "CONNECT":
                case "STOMP":
                    headers.put("version", "1.2");
                    headers.put("heart-beat", "0,0");
                    conn.send(new StompMessage("CONNECTED", headers, null).compile());
                    break;
                case "SUBSCRIBE":
                    // A receipt header is answered only on DISCONNECT here, while a STOMP 1.2
                    // broker sends a RECEIPT for any client frame that asks for one.
                    subscribed.put(frame.findHeader("id"), frame.findHeader("destination"));
                    break;
                case "UNSUBSCRIBE":
                    subscribed.remove(frame.findHeader("id"));
                    break;
                case "SEND":
                    publish(frame.findHeader("destination"), frame.getPayload());
                    break;
                case "DISCONNECT":
                    if (frame.findHeader("receipt") != null) {
                        headers.put("receipt-id", frame.findHeader("receipt"));
                        conn.send(new StompMessage("RECEIPT", headers, null).compile());
                    }
                    conn.close();
                    break;
                default:
                    // The connection stays open after this ERROR, as it does after stompError,
                    // unlike a STOMP 1.2 broker, which must close the connection just after
                    // sending an ERROR frame.
                    headers.put("message", "unknown command " + frame.getStompCommand());
                    conn.send(new StompMessage("ERROR", headers, null).compile());
            }
        }

        void publish(String destination, String body) {
            for (Map.Entry<WebSocket, Map<String, String>> entry : subscriptions.entrySet()) {
                for (Map.Entry<String, String> subscription : entry.getValue().entrySet()) {
                    if (subscription.getValue().equals(destination) && entry.getKey().isOpen()) {
                        Map<String, String> headers = new LinkedHashMap<>();
                        headers.put("subscription", subscription.getKey());
                        headers.put("message-id", String.valueOf(System.nanoTime()));
                        headers.put("destination", destination);
                        entry.getKey().send(new StompMessage("MESSAGE", headers, body).compile());
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            subscriptions.remove(conn);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }
}
