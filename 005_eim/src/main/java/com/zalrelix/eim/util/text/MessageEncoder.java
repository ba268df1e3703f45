package com.zalrelix.eim.util.text;

/**
 * Prepares message text for sending: MIME messages end their lines with CRLF.
 */
public final class MessageEncoder {

    private MessageEncoder() {
    }

    /**
     * Lines ended by a lone LF or CR are ended by CRLF instead; CRLF stays as it is.
     */
    public static String encode(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
    }
}
