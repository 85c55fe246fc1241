// Stand-in for the STOMP client library's LifecycleEvent (not served by any registry): a state
// change of the web socket under a STOMP client.
package ua.naiksoftware.stomp.dto;

import java.util.TreeMap;

public class LifecycleEvent {
    public enum Type {
        OPENED, CLOSED, ERROR
    }

    private final Type type;
    private Exception exception;
    private TreeMap<String, String> handshakeResponseHeaders = new TreeMap<>();

    public LifecycleEvent(Type type) {
        this.type = type;
    }

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }

    public void setHandshakeResponseHeaders(TreeMap<String, String> handshakeResponseHeaders) {
        this.handshakeResponseHeaders = handshakeResponseHeaders;
    }

    @Override
    public String toString() {
        return "LifecycleEvent{type=" + type + ", headers=" + handshakeResponseHeaders + "}";
    }
}
