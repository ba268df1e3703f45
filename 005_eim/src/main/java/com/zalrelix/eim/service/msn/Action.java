package com.zalrelix.eim.service.msn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MIME message as carried by MSG: header lines, an empty line, then the payload.
 */
public final class Action {

    private final Map<String, String> headers;
    private String payload;

    private Action(Map<String, String> headers, String payload) {
        this.headers = headers;
        this.payload = payload;
    }

    /**
     * Reads headers up to the first empty line; lines end in CRLF or LF. Text without a header
     * block ended by an empty line, or with a header line lacking ':', gives null.
     */
    public static Action of(String message) {
        if (message == null) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        int pos = 0;
        while (true) {
            int end = message.indexOf('\n', pos);
            if (end < 0) {
                return null;
            }
            String line = message.substring(pos, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            pos = end + 1;
            if (line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return new Action(headers, message.substring(pos));
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        text.append("\r\n");
        if (payload != null) {
            text.append(payload);
        }
        return text.toString();
    }
}
