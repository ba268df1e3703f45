package com.zalrelix.eim.util.mime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Turns message content into text. MSN message bodies are UTF-8.
 */
public final class ContentCodec {

    private ContentCodec() {
    }

    /**
     * Decodes the bytes from the buffer's position to its limit; the buffer itself is not moved.
     */
    public static String decode(ByteBuffer content) {
        return StandardCharsets.UTF_8.decode(content.duplicate()).toString();
    }
}
