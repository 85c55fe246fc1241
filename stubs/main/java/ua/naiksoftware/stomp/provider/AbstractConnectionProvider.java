// Stand-in for the STOMP client library's AbstractConnectionProvider (not served by any registry):
// the web socket under a STOMP client, its lifecycle events and its text messages as Flowables.
package ua.naiksoftware.stomp.provider;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;
import ua.naiksoftware.stomp.dto.LifecycleEvent;

public abstract class AbstractConnectionProvider {
    private final FlowableProcessor<LifecycleEvent> lifecycleStream = PublishProcessor.<LifecycleEvent>create().toSerialized();
    private final FlowableProcessor<String> messagesStream = PublishProcessor.<String>create().toSerialized();

    protected abstract void rawDisconnect();

    protected abstract void createWebSocketConnection();

    protected abstract void rawSend(String stompMessage);

    protected abstract Object getSocket();

    protected void emitLifecycleEvent(LifecycleEvent lifecycleEvent) {
        lifecycleStream.onNext(lifecycleEvent);
    }

    protected void emitMessage(String stompMessage) {
        messagesStream.onNext(stompMessage);
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycleStream;
    }

    public Flowable<String> messages() {
        return messagesStream;
    }

    /** Opens the socket; OPENED comes through lifecycle() once it is up. */
    public void connect() {
        createWebSocketConnection();
    }

    public void send(String stompMessage) {
        rawSend(stompMessage);
    }

    /**
     * Closes the socket off the calling thread, as the socket's own close callback may call this
     * while the close it waits for is still being delivered.
     */
    public void disconnect() {
        if (getSocket() != null) {
            Schedulers.io().scheduleDirect(this::rawDisconnect);
        }
    }
}
