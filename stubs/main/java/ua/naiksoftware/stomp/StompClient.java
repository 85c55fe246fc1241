// Stand-in for the STOMP client library's StompClient (not served by any registry): a STOMP 1.2
// client over a connection provider, with topics as RxJava 2 Flowables.
package ua.naiksoftware.stomp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.disposables.Disposable;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompMessage;
import ua.naiksoftware.stomp.provider.AbstractConnectionProvider;

public class StompClient {
    private final AbstractConnectionProvider connectionProvider;
    /** Subscription id to the emitter of the topic Flowable that sent it. */
    private final Map<String, FlowableEmitter<StompMessage>> subscriptions = new ConcurrentHashMap<>();
    private Disposable lifecycleDisposable;
    private Disposable messagesDisposable;
    private volatile boolean connected;

    public StompClient(AbstractConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return connectionProvider.lifecycle();
    }

    /** Opens the socket, sends CONNECT once it is open and is connected when CONNECTED comes back. */
    public void connect() {
        lifecycleDisposable = connectionProvider.lifecycle().subscribe(event -> {
            if (event.getType() == LifecycleEvent.Type.OPENED) {
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("accept-version", "1.2");
                headers.put("heart-beat", "0,0");
                send("CONNECT", headers, null);
            } else if (event.getType() == LifecycleEvent.Type.CLOSED) {
                connected = false;
            }
        });
        messagesDisposable = connectionProvider.messages().map(StompMessage::from).subscribe(this::receive);
        connectionProvider.connect();
    }

    private void receive(StompMessage message) {
        switch (message.getStompCommand()) {
            case "CONNECTED":
                connected = true;
                break;
            case "MESSAGE":
                // Messages are routed by their subscription header to the one emitter that made
                // that subscription, unlike the library, which matches each message's destination
                // header against a topic's path.
                FlowableEmitter<StompMessage> emitter = subscriptions.get(String.valueOf(message.findHeader("subscription")));
                if (emitter != null) {
                    emitter.onNext(message);
                }
                break;
            case "ERROR":
                for (FlowableEmitter<StompMessage> subscriber : subscriptions.values()) {
                    subscriber.onError(new IllegalStateException(message.findHeader("message")));
                }
                break;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        if (connected) {
            send("DISCONNECT", new LinkedHashMap<>(), null);
        }
        connected = false;
        if (lifecycleDisposable != null) {
            lifecycleDisposable.dispose();
            messagesDisposable.dispose();
        }
        connectionProvider.disconnect();
    }

    /** SUBSCRIBE with a new id on each subscription to the Flowable, UNSUBSCRIBE when it is disposed. */
    public Flowable<StompMessage> topic(String destination) {
        // Each subscriber to this Flowable sends its own SUBSCRIBE with a new id, unlike the
        // library, whose topic() keeps one shared stream per destination and subscribes it once
        // for all its subscribers.
        return Flowable.create(emitter -> {
            String id = UUID.randomUUID().toString();
            subscriptions.put(id, emitter);
            emitter.setCancellable(() -> {
                subscriptions.remove(id);
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("id", id);
                send("UNSUBSCRIBE", headers, null);
            });
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("id", id);
            headers.put("destination", destination);
            send("SUBSCRIBE", headers, null);
        }, BackpressureStrategy.BUFFER);
    }

    private void send(String command, Map<String, String> headers, String body) {
        connectionProvider.send(new StompMessage(command, headers, body).compile());
    }
}
