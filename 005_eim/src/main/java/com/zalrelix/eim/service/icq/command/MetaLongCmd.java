package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a meta protocol command that has a single long value for its
 * meta protocol body.
 */
public class MetaLongCmd extends MetaCommand {

    /**
     * Every instance shares the LONG_COMMAND kind, whichever constructor built it.
     */
    private static MetaCommandKind kind = MetaType.LONG_COMMAND;

    private long value;

    /**
     * New command constructor that allows clients to send a single long value
     * as the meta protocol body of a command.
     */
    public MetaLongCmd(final long userId, final int req, final long value) {
        super(userId, kind, req);

        this.value = value;
    }

    /**
     * Constructor to be used to parse data received.
     */
    protected MetaLongCmd(final MetaPacket data) {

        super(data);

        // The value is taken from the start of the body as soon as the command is parsed.
        this.value = StreamCodec.readLong(getBody(), 0);
    }

    @Override
    public void writeBody(OutputStream data) throws IOException {

        // The body is only the long value, which matches the read at offset 0.
        StreamCodec.writeLong(data, value);
    }

    public long getValue() {

        return (value);
    }
}
