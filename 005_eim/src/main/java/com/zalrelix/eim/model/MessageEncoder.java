package com.zalrelix.eim.model;

/**
 * Converts outgoing messages to what a service accepts, with a switch between plain and formatted
 * modes.
 */
public interface MessageEncoder {

    int FORMAT_PLAIN = 0;
    int FORMAT_GENERAL = 1;

    /**
     * Encode message according to settings to given service caps.
     *
     * @param original source message
     * @return encoded message
     */
    StatusMessage encode(final StatusMessage original);

    boolean isActive();

    /**
     * Returns whether the mode actually changed.
     */
    boolean setActive(boolean active);

    /**
     * Encode system message.
     *
     * @param out
     *            original message
     * @return converted message according to user settings
     */
    StatusMessage encodeSystem(final int contactIndex, final StatusMessage out);

}
