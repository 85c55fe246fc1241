/*
 * Shows a live H.264 stream received over a WebSocket in this TextureView. connect builds a client
 * with auth headers and runs a background task that prepares an SSL socket and opens the
 * connection. Binary messages feed an H264StreamPlayer that owns this view's surface, and text
 * messages can set its frame rate. A handler on the creating thread polls the player every 250 ms
 * to report the last rendered timestamp and to close a connection idle for over three seconds.
 * When the current client closes, it reconnects to the last source.
 */
package com.elvalio.rhombus.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvalio.rhombus.network.NetworkService;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayerView extends ZoomableTextureView {

    private static final String LOG_TAG = "LivePlayer";

    /**
     * Created in the constructor, so it posts to the creating thread's looper; onClose also posts
     * its reconnect here.
     */
    private final Handler timeUpdateHandler;

    private final Runnable timeUpdateRunnable = new TimeUpdateRunnable();

    private final LivePlayerViewListener listener;

    private H264StreamPlayer player;

    private WebSocketConnectTask webSocketConnectTask;
    private PlayerWebSocketClient webSocketClient;

    /**
     * Last uri and cookie passed to connect; reconnect reuses them, and connect compares against
     * the uri to skip repeats.
     */
    private String lastPreparedVideoSource;
    /**
     * Last error reported by any client; it is only logged when a client closes.
     */
    private Exception websocketException = null;


    private String lastPreparedAuthCookie = null;

    public LivePlayerView(Context context, LivePlayerViewListener listener) {
        super(context);

        this.listener = listener;

        setKeepScreenOn(true);

        // The player starts its codec as soon as this view's surface exists.
        this.player = new H264StreamPlayer();
        player.textureViewOwnershipTake(this);

        timeUpdateHandler = new Handler();
        timeUpdateHandler.post(timeUpdateRunnable);
    }

    /**
     * The socket is dropped and closed first, so its onClose does not reconnect; then polling and
     * the connect task stop, and the player is released. The view cannot play again afterwards,
     * because player is null.
     */
    public void destroy() {
        Log.d(LOG_TAG, "destroy");

        closeLivestreamWebsocket("destroy");

        timeUpdateHandler.removeCallbacks(timeUpdateRunnable);

        if(webSocketConnectTask != null) {
            // cancel(true) interrupts the background thread if the task is running.
            webSocketConnectTask.cancel(true);
            webSocketConnectTask = null;
        }

        player.textureViewOwnershipRelease();
        player.destroy();
        player = null;
    }

    public interface LivePlayerViewListener {
        void timeUpdate(long timestampMs);
    }

    private class TimeUpdateRunnable implements Runnable {
        public void run() {
            long timestampMs = player.getLastRenderedTimestampMs();

            // A timestamp of 0 means nothing has been rendered yet, so the listener is not called.
            if(timestampMs > 0) {
                if (webSocketClient != null && !webSocketClient.checkAlive()) {
                    Log.w(LOG_TAG, "WebSocketClient is dead.");
                }

                listener.timeUpdate(timestampMs);
            }

            // Reschedules itself every 250 ms until destroy removes it.
            timeUpdateHandler.postDelayed(this, 250);
        }
    }

    private class PlayerWebSocketClient extends WebSocketClient {

        /**
         * Time of the last binary message; null until the first one arrives, so a connection that
         * has not yet received video is never judged idle.
         */
        private Long lastBinaryNanos = null;

        public boolean checkAlive() {
            if(lastBinaryNanos != null) {
                long nanoDelta = System.nanoTime() - lastBinaryNanos;
                long msDelta = TimeUnit.NANOSECONDS.toMillis(nanoDelta);

                // More than 3000 ms without binary data closes with code 4502, and onClose then
                // reconnects because this is still the current client.
                if(msDelta > 3000) {
                    super.close(4502, "Connection idle for " + msDelta + " ms");
                    return false;
                }
            }

            return true;
        }

        public PlayerWebSocketClient(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
            super(serverUri, protocolDraft, httpHeaders, connectTimeout);
        }

        @Override
        public void onOpen(ServerHandshake data) {
            Log.i("H264 Websocket", "Opened");
        }

        @Override
        public void onMessage(String message) {
            Log.i("H264 Websocket", "Received TextMessage: " + message);

            try {
                JSONObject payload = new JSONObject(message);

                if(player != null) {
                    // Only a framerate field is acted on; other text and malformed JSON are
                    // ignored.
                    if (payload.has("framerate")) {
                        player.setVideoFps(payload.getInt("framerate"));
                    }
                }
            } catch(JSONException e) {
                // ignored
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Runs on the client's read thread, so parsing, and any wait for codec input in
            // feedH264Data, happens there.
            lastBinaryNanos = System.nanoTime();

            if(player == null) {
                // A message after destroy closes this client with code 4501; webSocketClient is
                // already null then, so no reconnect follows.
                super.close(4501, "H264StreamPlayer is null");
            } else {
                player.feedH264Data(bytes);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i("H264 Websocket", "Closed code: " + code + ", reason: " + reason + ", remote: " + remote + " exception: " + websocketException);

            // Only the current client triggers a reconnect. closeLivestreamWebsocket clears
            // webSocketClient before closing, so deliberate closes do not reconnect.
            // The fields belong to the main thread, so the check and reconnect run there.
            timeUpdateHandler.post(() -> {
                if(webSocketClient == this && lastPreparedVideoSource != null) {
                    // Cleared first so that connect does not treat the same uri as already
                    // connected.
                    webSocketClient = null;

                    // on any close of the current client, reconnect to the last source
                    LivePlayerView.this.reconnect();
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            Log.e("H264 Websocket", "Error", ex);

            // Kept for the next onClose log line.
            websocketException = ex;
        }
    }

    public void reconnect() {
        connect(lastPreparedVideoSource, lastPreparedAuthCookie);
    }

    /**
     * Does nothing on a null uri or when a client already exists for the same uri; a different uri
     * closes the current client before a new one is made.
     */
    public void connect(String uri, String authCookie) {
        Log.d(LOG_TAG, "connect uri:" + uri);

        if(uri == null) {
            Log.e(LOG_TAG, "URI is required to connect");
            return;
        }

        if(webSocketClient != null) {
            if(uri.equals(lastPreparedVideoSource)) {
                Log.i("H264 Websocket", "Already connected or attempted " + uri);
                return;
            }

            closeLivestreamWebsocket("Connect target changed from " + lastPreparedVideoSource + " to " + uri);
        }

        // Saved before the uri is parsed, so a later reconnect reuses this uri and cookie even if
        // parsing fails here.
        lastPreparedVideoSource = uri;
        lastPreparedAuthCookie = authCookie;

        URI webSocketUri;

        try {
            webSocketUri = new URI(uri);
        } catch(URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        Map<String,String> headers = new HashMap<>();

        // This header is always sent; the cookie header is added only when one is given.
        headers.put("x-auth-scheme", "mobile");

        if(authCookie != null) {
            headers.put("Cookie", authCookie);
        }

        int connectTimeoutMs = 3000;

        // The previous task is dropped, not cancelled; its doInBackground compares its client with
        // webSocketClient and stops once they differ.
        if(webSocketConnectTask != null) {
            webSocketConnectTask = null;
        }

        Log.i(LOG_TAG, "Creating WebSocket client and connect task");

        // Connect timeout of 3000 ms; Draft_6455 is the standard RFC 6455 WebSocket protocol.
        webSocketClient = new PlayerWebSocketClient(webSocketUri, new Draft_6455(), headers, connectTimeoutMs);
        webSocketConnectTask = new WebSocketConnectTask(webSocketClient);

        // execute runs doInBackground off the main thread with this uri as uris[0].
        webSocketConnectTask.execute(webSocketUri);
    }

    private void closeLivestreamWebsocket(String closeMessage) {
        PlayerWebSocketClient toClose = webSocketClient;
        webSocketClient = null;

        if(toClose != null) {
            if(closeMessage != null) {
                Log.i(LOG_TAG, "Closing H264 stream WebSocket due to: " + closeMessage);
            }

            toClose.close();
        }
    }

    private class WebSocketConnectTask extends AsyncTask<URI, Void, Void> {

        private static final String LOG_TAG = "WebSocketConnectTask";

        private final PlayerWebSocketClient connectingWebSocketClient;

        public WebSocketConnectTask(PlayerWebSocketClient connectingWebSocketClient) {
            this.connectingWebSocketClient = connectingWebSocketClient;
        }

        protected Void doInBackground(URI... uris) {
            Log.i(LOG_TAG, "Running WebSocketConnectTask");

            String serverHost = uris[0].getHost();
            // A wss uri without a port uses the default one, 443.
            int serverPort = uris[0].getPort() != -1 ? uris[0].getPort() : 443;

            SSLContext sslContext;

            try {
                // If no SSL context can be obtained, the client connects later with its own
                // default socket.
                sslContext = NetworkService.getSSLContext(getContext());
            } catch(Exception e) {
                Log.w("H264 Websocket", "failed to get SSLContext, will try without it", e);
                sslContext = null;
            }

            Log.i(LOG_TAG, "SSL Context:" + sslContext);

            SSLSocket customSocket = null;

            if(sslContext != null) {
                try {
                    // The SSL socket opens its TCP connection here, before the client is checked
                    // below.
                    customSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(serverHost, serverPort);
                    NetworkService.setSNIHost(sslContext.getSocketFactory(), customSocket, serverHost);
                } catch (Exception e) {
                    Log.w("H264 Websocket", "failed to connect to " + serverHost + ":" + serverPort, e);
                }
            }

            // Checked after the slow socket setup, so a client that connect replaced or destroy
            // cleared meanwhile is not opened.
            if(connectingWebSocketClient != webSocketClient) {
                Log.w(LOG_TAG, "Not connecting websocket client because it is outdated");
                return null;
            }

            // From here on this task's own client is used; the shared field can change meanwhile.
            connectingWebSocketClient.setTcpNoDelay(true);
            // A value of 0 turns off the library's lost-connection ping check; idleness is
            // detected by checkAlive instead.
            connectingWebSocketClient.setConnectionLostTimeout(0);

            if(customSocket != null) {
                // null when the SSL context or socket could not be created
                connectingWebSocketClient.setSocket(customSocket);
            }

            // connect starts the client's own thread and returns without waiting; the outcome
            // arrives through onOpen, onError and onClose.
            connectingWebSocketClient.connect();

            return null;
        }
    }
}
