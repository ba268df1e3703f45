package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * An instant message: its text, the format of the text (0 unknown, 1 plain, 2 html, 3 rtf) and
 * whether it is an automatic response (away message).
 */
public interface ImMessage {
    String getText();

    int getFormat();

    boolean isAutoResponse();
}
