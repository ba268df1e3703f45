package com.zalrelix.eim.util.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered "Name: value" header lines. Names are matched without regard to case and written as
 * they were first set.
 */
public class Headers {

    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Adds the header lines of text, which end in CRLF or LF; reading stops at the first empty
     * line after a header, and lines without ':' are skipped.
     */
    public void parse(String text) {
        boolean started = false;
        for (String line : text.split("\r?\n", -1)) {
            if (line.length() == 0) {
                if (started) {
                    break;
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                started = true;
            }
        }
    }

    /**
     * The value, or null when the header is not set.
     */
    public String getHeader(String name) {
        return values.get(name.toLowerCase());
    }

    /**
     * The value as a number; a missing or non-numeric header reads as 0.
     */
    public int getIntHeader(String name) {
        String value = getHeader(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setHeader(String name, String value) {
        String key = name.toLowerCase();
        if (!names.containsKey(key)) {
            names.put(key, name);
        }
        values.put(key, value);
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void removeHeader(String name) {
        names.remove(name.toLowerCase());
        values.remove(name.toLowerCase());
    }

    /**
     * The headers as lines, each ended by CRLF.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text.append(names.get(entry.getKey())).append(": ").append(entry.getValue()).append("\r\n");
        }
        return text.toString();
    }
}
