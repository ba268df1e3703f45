package com.zalrelix.eim.service.msn.command;

import com.zalrelix.eim.service.msn.RequestQueue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of the MSN protocol: a three-letter name, a transaction id when the command is tracked,
 * the parameters and, for payload commands, the payload whose byte count ends the line.
 * <p>
 * Written as {@code NAME [trid] [param ...] [length]\r\n[payload]}.
 */
public abstract class MsnCommand {

    private static final byte[] CRLF = {'\r', '\n'};

    /** The protocol version the command is written for. */
    protected final RequestQueue queue;
    /** The same version, under the name the reply handlers use. */
    protected final RequestQueue flags;

    private String commandName;
    private int transactionId;
    private final List<String> params = new ArrayList<String>();
    private byte[] data;

    protected MsnCommand(RequestQueue queue) {
        this.queue = queue;
        this.flags = queue;
    }

    /**
     * Whether a transaction id follows the name.
     */
    protected boolean isTracked() {
        return true;
    }

    /**
     * Whether a payload follows the line, its length being the last parameter.
     */
    protected boolean expectsResponse() {
        return false;
    }

    public String getCommandName() {
        return commandName;
    }

    protected void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the parameter at index, or null when there is none
     */
    public String getParam(int index) {
        return index >= 0 && index < params.size() ? params.get(index) : null;
    }

    public String getArg(int index) {
        return getParam(index);
    }

    public int getParamCount() {
        return params.size();
    }

    public int getArgCount() {
        return getParamCount();
    }

    /**
     * Missing parameters below index are left null; null parameters are not written.
     */
    protected void setParam(int index, String value) {
        while (params.size() <= index) {
            params.add(null);
        }
        params.set(index, value);
    }

    protected void addParam(String value) {
        params.add(value);
    }

    protected void clearParams() {
        params.clear();
    }

    public byte[] getData() {
        return data;
    }

    protected void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getPayload() {
        return data;
    }

    public void setPayload(String payload) {
        data = payload == null ? null : toBytes(payload);
    }

    /**
     * The command as it goes on the wire.
     */
    public byte[] toByteArray() {
        byte[] line = toBytes(getLine());
        byte[] payload = expectsResponse() && data != null ? data : new byte[0];
        byte[] bytes = new byte[line.length + CRLF.length + payload.length];
        System.arraycopy(line, 0, bytes, 0, line.length);
        System.arraycopy(CRLF, 0, bytes, line.length, CRLF.length);
        System.arraycopy(payload, 0, bytes, line.length + CRLF.length, payload.length);
        return bytes;
    }

    private String getLine() {
        StringBuilder line = new StringBuilder(commandName);
        if (isTracked()) {
            line.append(' ').append(transactionId);
        }
        for (String param : params) {
            if (param != null) {
                line.append(' ').append(param);
            }
        }
        if (expectsResponse()) {
            line.append(' ').append(data == null ? 0 : data.length);
        }
        return line.toString();
    }

    /**
     * Reads one command from the buffer's position. When the line or its payload is not complete
     * yet, the position is left where it was and false is returned; the read can then be repeated
     * with more bytes.
     */
    protected boolean parse(ByteBuffer message) {
        int start = message.position();
        int end = -1;
        for (int i = start; i + 1 < message.limit(); i++) {
            if (message.get(i) == '\r' && message.get(i + 1) == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return false;
        }
        byte[] lineBytes = new byte[end - start];
        message.get(lineBytes);
        message.get();
        message.get();
        String[] tokens = toText(lineBytes).split(" ");
        int next = 1;
        int trid = 0;
        if (isTracked() && tokens.length > 1) {
            try {
                trid = Integer.parseInt(tokens[1]);
                next = 2;
            } catch (NumberFormatException e) {
                // an error reply or an untracked form of the command: no transaction id
            }
        }
        byte[] payload = null;
        if (expectsResponse() && tokens.length > next) {
            int length;
            try {
                length = Integer.parseInt(tokens[tokens.length - 1]);
            } catch (NumberFormatException e) {
                // a plain reply: the line carries no payload
                length = -1;
            }
            if (length >= 0 && message.remaining() < length) {
                message.position(start);
                return false;
            }
            if (length >= 0) {
                payload = new byte[length];
                message.get(payload);
            }
        }
        commandName = tokens[0];
        transactionId = trid;
        params.clear();
        for (int i = next; i < tokens.length; i++) {
            params.add(tokens[i]);
        }
        data = payload;
        return true;
    }

    /**
     * The line without its end, followed by the payload text when withPayload is set.
     */
    public String describe(boolean withPayload) {
        String line = getLine();
        return withPayload && data != null ? line + "\r\n" + toText(data) : line;
    }

    @Override
    public String toString() {
        return describe(false);
    }

    private static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
