/*
 * Gives a STOMP client a WebSocket transport whose sockets come from a supplied SSLContext, such
 * as one holding a client certificate, and sends optional HTTP headers on the upgrade request. The
 * base provider drives it through createWebSocketConnection, rawSend and rawDisconnect. An
 * anonymous WebSocketClient turns socket callbacks into lifecycle events and messages. Server
 * handshake headers are captured in the handshake callback, which the library runs before onOpen,
 * and are attached to the OPENED event. The haveConnection flag blocks a second client while one
 * is active; it is set once connecting starts and cleared in onClose.
 */
package com.elvalio.rhombus.network;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.provider.AbstractConnectionProvider;

public class ClientCertWebSocketsConnectionProvider extends AbstractConnectionProvider {

    private static final String LOG_TAG = ClientCertWebSocketsConnectionProvider.class.getSimpleName();

    private final SSLContext sslContext;
    private final String url;
    /**
     * A null argument becomes an empty map, so the client always receives a header map.
     */
    private final Map<String, String> connectHttpHeaders;

    /**
     * Replaced on each handshake; TreeMap keeps the header names sorted.
     */
    private TreeMap<String, String> serverHandshakeHeaders;

    private WebSocketClient webSocketClient;

    private boolean haveConnection;

    public ClientCertWebSocketsConnectionProvider(SSLContext sslContext, String uri, @Nullable Map<String, String> connectHttpHeaders) {
        super();
        this.sslContext = sslContext;
        this.url = uri;
        if (connectHttpHeaders == null) {
            this.connectHttpHeaders = new HashMap<>();
        } else {
            this.connectHttpHeaders = connectHttpHeaders;
        }
    }

    @Override
    public void rawDisconnect() {
        try {
            // Waits until the close handshake finishes. Interruption is rethrown unchecked because
            // this override cannot declare InterruptedException.
            webSocketClient.closeBlocking();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Thread interrupted while waiting for Websocket closing: ", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void createWebSocketConnection() {
        // Calling this twice without a close in between fails here; onClose resets the flag so a
        // later reconnect can pass.
        if (haveConnection) {
            throw new IllegalStateException("Already have connection to web socket");
        }
        // Draft_6455 selects the standard RFC 6455 protocol, and the final 0 is the connect
        // timeout, which means no limit.
        webSocketClient = new WebSocketClient(URI.create(url), new Draft_6455(), connectHttpHeaders, 0) {
            @Override
            public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, @NonNull ServerHandshake response) {
                Log.d(LOG_TAG, "onWebsocketHandshakeReceivedAsClient with response: " + response.getHttpStatus() + " " + response.getHttpStatusMessage());
                // A fresh map per handshake keeps a reconnect from carrying headers over from an
                // earlier server response.
                serverHandshakeHeaders = new TreeMap<>();
                final Iterator<String> fields = response.iterateHttpFields();
                while (fields.hasNext()) {
                    final String fieldName = fields.next();
                    serverHandshakeHeaders.put(fieldName, response.getFieldValue(fieldName));
                }
            }

            @Override
            public void onOpen(@NonNull ServerHandshake handshakedata) {
                LifecycleEvent lifecycleEvent = new LifecycleEvent(LifecycleEvent.Type.OPENED);
                lifecycleEvent.setHandshakeResponseHeaders(serverHandshakeHeaders);
                emitLifecycleEvent(lifecycleEvent);
            }

            @Override
            public void onMessage(String message) {
                emitMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(LOG_TAG, "onClose: code=" + code + " reason=" + reason + " remote=" + remote);
                // Cleared before disconnect so a following createWebSocketConnection is not
                // rejected.
                haveConnection = false;
                emitLifecycleEvent(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
                Log.d(LOG_TAG, "Disconnect after close.");
                disconnect();
            }

            @Override
            public void onError(Exception ex) {
                Log.e(LOG_TAG, "onError", ex);
                emitLifecycleEvent(new LifecycleEvent(LifecycleEvent.Type.ERROR, ex));
            }
        };

        // Use a socket from the client-certificate SSL context
        try {
            // The socket must be set before connect() so the TLS layer uses this context's keys
            // and trust. A failure here is only logged, and connecting still goes ahead.
            webSocketClient.setSocket(sslContext.getSocketFactory().createSocket());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating socket for stomp connection provider:" + e);
            e.printStackTrace();
        }
        // Turns off Nagle batching so small STOMP frames go out at once.
        webSocketClient.setTcpNoDelay(true);
        // Zero turns off the library's ping-based lost-connection check.
        webSocketClient.setConnectionLostTimeout(0);
        // connect() returns at once and connects on its own thread, so the flag below is set
        // before onOpen or onError fires.
        webSocketClient.connect();


        haveConnection = true;
    }

    @Override
    protected void rawSend(String stompMessage) {
        try {
            // Send failures, for example on a closed socket, are logged and swallowed, so callers
            // get no error back.
            webSocketClient.send(stompMessage);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to send stop message. exception:" + e.toString());
        }
    }

    @Override
    protected Object getSocket() {
        return webSocketClient;
    }
}
