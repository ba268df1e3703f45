package com.zalrelix.eim.util.mime;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME style header lines ("Name: value"), looked up by name without regard to case.
 */
public class HeaderMap {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Adds the header lines of text, which end in CRLF or LF. Reading stops at the first empty
     * line; lines without ':' are skipped, and a repeated name keeps its last value.
     */
    public void parse(String text) {
        for (String line : text.split("\r?\n", -1)) {
            if (line.length() == 0) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                values.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
    }

    /**
     * The value of the header, or null when there is none.
     */
    public String getString(String name) {
        return values.get(name.toLowerCase());
    }

    /**
     * The value as a number, or null when the header is missing or not a decimal int.
     */
    public Integer getInteger(String name) {
        String value = getString(name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getInt(String name, int defaultValue) {
        Integer value = getInteger(name);
        return value == null ? defaultValue : value;
    }
}
