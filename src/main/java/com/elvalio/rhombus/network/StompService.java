/*
 * Holds one STOMP client over a WebSocket for the React Native bridge. connect builds the client
 * on a connection provider that uses the app's SSL context and a mobile auth-scheme header. It
 * reports one result through its callback when the socket opens or fails, and any later close
 * becomes a disconnect bridge event. subscribe registers topic subscriptions keyed by a caller
 * identifier and forwards each message payload as a bridge event; unsubscribe and disconnect
 * dispose of them. subscribe needs connect to have created the client first, and after disconnect
 * it fails until connect is called again.
 */
package com.elvalio.rhombus.network;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.elvalio.rhombus.BridgeEvent;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import ua.naiksoftware.stomp.StompClient;

public class StompService {
    private static final String LOG_TAG = "StompService";

    /**
     * Maps caller identifier to its topic subscription; at most one entry per identifier, since
     * subscribe disposes any entry it replaces.
     */
    private final Map<String, Disposable> disposableMap = new HashMap<>();
    /**
     * Null before the first connect and after disconnect.
     */
    private StompClient stompClient;

    public void connect(final ReactContext reactContext, String webSocketUrl, final Callback resultCallback) {

        Log.i(LOG_TAG, "connect url:" + webSocketUrl);

        // Only a client that is already connected is reused; a client that is still connecting is
        // replaced by a new one below.
        if (stompClient != null && stompClient.isConnected()) {
            Log.i(LOG_TAG, "Stomp client already connected");
            resultCallback.invoke(null, true);
            return;
        }

        ClientCertWebSocketsConnectionProvider connectionProvider;
        try {
            Map<String, String> headers = new HashMap<>();
            // This header is sent with the WebSocket handshake.
            headers.put("x-auth-scheme", "mobile");
            SSLContext sslContext = NetworkService.getSSLContext(reactContext);
            connectionProvider = new ClientCertWebSocketsConnectionProvider(sslContext, webSocketUrl, headers);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create connection provider");
            resultCallback.invoke("Failed to create connection provider", false);
            return;
        }

        stompClient = new StompClient(connectionProvider);
        // The bridge takes one result per callback: the socket opening, or failing first.
        final AtomicBoolean resultSent = new AtomicBoolean();
        // The lifecycle stream can emit many events; resultSent ensures only the first OPENED or
        // ERROR reaches the callback.
        stompClient.lifecycle().subscribe(lifecycleEvent -> {
            Log.i(LOG_TAG, "lifecycleEvent:" + lifecycleEvent);
            switch (lifecycleEvent.getType()) {
                case OPENED:
                    Log.d(LOG_TAG, "Stomp connection opened - connected?" + stompClient.isConnected());
                    if (resultSent.compareAndSet(false, true)) {
                        resultCallback.invoke(null, true);
                    }
                    break;
                case CLOSED:
                    Log.d(LOG_TAG, "Stomp connection closed");
                    // Every close is reported, including one caused by disconnect(), so the JS
                    // side hears of closes it started as well.
                    BridgeEvent.sendStompDisconnect(reactContext);
                    break;
                case ERROR:
                    Log.e(LOG_TAG, "Error", lifecycleEvent.getException());
                    if (resultSent.compareAndSet(false, true)) {
                        resultCallback.invoke("Failed to connect: " + lifecycleEvent.getException(), false);
                    }
                    break;
            }
        }, throwable -> {
            Log.e(LOG_TAG, "Lifecycle subscribe error", throwable);
        });

        // connect returns at once; the result arrives later through the lifecycle subscription
        // above.
        stompClient.connect();
    }

    public void disconnect() {
        Log.i(LOG_TAG, "disconnect. stompClient:" + stompClient);
        // Subscriptions end along with the client, so later unsubscribe calls for them only log a
        // warning.
        for (Disposable d : disposableMap.values()) {
            d.dispose();
        }
        if (stompClient != null) {
            // Also while still connecting, so the socket does not stay open.
            stompClient.disconnect();
            stompClient = null;
        }
        disposableMap.clear();
    }

    public void subscribe(final ReactContext reactContext, String identifier, String topic, final Callback resultCallback) {

        Log.i(LOG_TAG, "subscribe: callerId:" + identifier + " topic:" + topic);

        if (stompClient == null) {
            Log.i(LOG_TAG, "stompSubscribe abort: stompClient is null");
            // Failure is signalled by an error message as the only argument.
            resultCallback.invoke("stompSubscribe abort: stompClient is null");
            return;
        }

        final AtomicBoolean resultSent = new AtomicBoolean();
        // Each payload is sent with the caller's identifier and topic so the JS side can route it;
        // two identifiers on the same topic create two separate subscriptions.
        Disposable d = stompClient.topic(topic).subscribe(topicMessage -> {
            Log.i(LOG_TAG, "topicMessage:" + topicMessage);
            BridgeEvent.sendStompMessage(reactContext, identifier, topic, topicMessage.getPayload());
        }, e -> {
            Log.e(LOG_TAG, "Subscribe error", e);
            if (resultSent.compareAndSet(false, true)) {
                // Only an error that arrives before the success result below reaches the callback.
                resultCallback.invoke(e.toString());
            }
        });

        // The identifier is the key unsubscribe uses. Subscribing again with the same identifier
        // replaces the stored entry and ends its subscription.
        Disposable replaced = disposableMap.put(identifier, d);
        if (replaced != null) {
            replaced.dispose();
        }

        // This reports that the subscription was registered. It is sent before any message
        // arrives; an error after it is only logged, as the bridge takes one result per callback.
        if (resultSent.compareAndSet(false, true)) {
            resultCallback.invoke(null, identifier);
        }
    }

    public void unsubscribe(String identifier) {

        Log.i(LOG_TAG, "unsubscribe: identifier:" + identifier);

        // An unknown identifier is only logged, which includes every identifier after disconnect
        // has cleared the map.
        if (!disposableMap.containsKey(identifier)) {
            Log.w(LOG_TAG, "unsubscribe: Aborting because no disposable found for id:" + identifier);
            return;
        }

        Disposable d = disposableMap.get(identifier);
        d.dispose();
        // Removing the entry after disposing means a second unsubscribe with the same identifier
        // only logs.
        disposableMap.remove(identifier);
    }

}
