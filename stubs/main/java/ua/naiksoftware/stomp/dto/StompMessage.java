// Stand-in for the STOMP client library's StompMessage (not served by any registry): one STOMP 1.2
// frame, its command, headers and body, read from and written to the wire format.
package ua.naiksoftware.stomp.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class StompMessage {
    private final String command;
    private final Map<String, String> headers;
    private final String payload;

    public StompMessage(String command, Map<String, String> headers, String payload) {
        this.command = command;
        this.headers = headers;
        this.payload = payload;
    }

    public String getStompCommand() {
        return command;
    }

    public String findHeader(String name) {
        return headers.get(name);
    }

    public String getPayload() {
        return payload;
    }

    /** The frame as sent: command, header lines, a blank line, the body and a NUL. */
    public String compile() {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            frame.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        return frame.append('\n').append(payload == null ? "" : payload).append('\0').toString();
    }

    /** Reads one frame; a heart-beat (only line ends) gives null. */
    public static StompMessage from(String data) {
        String frame = data.replace("\r\n", "\n");
        while (frame.startsWith("\n")) {
            frame = frame.substring(1);
        }
        if (frame.isEmpty()) {
            return null;
        }
        int bodyStart = frame.indexOf("\n\n");
        String head = bodyStart < 0 ? frame : frame.substring(0, bodyStart);
        String body = bodyStart < 0 ? "" : frame.substring(bodyStart + 2);
        int end = body.indexOf('\0');
        if (end >= 0) {
            body = body.substring(0, end);
        }
        String[] lines = head.split("\n");
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        return new StompMessage(lines[0].replace("\0", ""), headers, body);
    }

    @Override
    public String toString() {
        return "StompMessage{command=" + command + ", headers=" + headers + ", payload=" + payload + "}";
    }
}
