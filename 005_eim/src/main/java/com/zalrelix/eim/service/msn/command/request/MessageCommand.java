/*
 * Builds an outgoing MSG request whose type code sits at index 0 and whose body is raw bytes set
 * by setContent. fromCode returns only the five MessageType constants, so getType maps a stored
 * code back to the same shared instance. The constructor starts every message as ALERT.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class MessageCommand extends ParamCommand {

    /**
     * Each constant's code is the single letter passed here, which is what setType writes into
     * index 0.
     */
    public static final MessageType USER = new MessageType("U");
    public static final MessageType NOTIFICATION = new MessageType("N");
    public static final MessageType ALERT = new MessageType("A");
    public static final MessageType SHARE = new MessageType("S");
    public static final MessageType DATA = new MessageType("D");

    public MessageCommand(RequestQueue queue) {
        super(queue);
        setCommandName("MSG");
        setType(ALERT);
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    /**
     * A null type is ignored and the previous code is kept, which is ALERT right after
     * construction.
     */
    public void setType(MessageType type) {
        if (type != null) {
            setParam(0, type.toString());
        }
    }

    public void setContent(byte[] content) {
        setData(content);
    }

    public MessageType getType() {
        return MessageType.fromCode(getParam(0));
    }

    /**
     * Equality and hashing use only the code string, so two instances with the same code compare
     * equal.
     */
    private static class MessageType {

        private String code;

        private MessageType(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MessageType)) {
                return false;
            }
            MessageType that = (MessageType) other;
            return this.code.equals(that.code);
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        /**
         * Checks the five constants in turn and throws IllegalArgumentException for any other
         * code, including null; for example, N yields NOTIFICATION.
         */
        public static MessageType fromCode(String code) {
            if (MessageCommand.USER.toString().equals(code)) {
                return MessageCommand.USER;
            }
            if (MessageCommand.NOTIFICATION.toString().equals(code)) {
                return MessageCommand.NOTIFICATION;
            }
            if (MessageCommand.ALERT.toString().equals(code)) {
                return MessageCommand.ALERT;
            }
            if (MessageCommand.SHARE.toString().equals(code)) {
                return MessageCommand.SHARE;
            }
            if (MessageCommand.DATA.toString().equals(code)) {
                return MessageCommand.DATA;
            }
            throw new IllegalArgumentException("strType: " + code);
        }
    }
}
