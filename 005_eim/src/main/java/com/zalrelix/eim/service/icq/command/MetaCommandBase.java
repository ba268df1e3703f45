package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A meta command whose body is a run of fields read and written as streams.
 */
public abstract class MetaCommandBase extends MetaCommand {

    protected MetaCommandBase(final long userId, final MetaCommandKind kind, final int requestId) {
        super(userId, kind, requestId);
    }

    /**
     * @throws IllegalArgumentException when the body is cut short
     */
    protected MetaCommandBase(final MetaPacket data) {
        super(data);
        try {
            readBody(new ByteArrayInputStream(getBody().toByteArray()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid meta body: " + data, e);
        }
    }

    protected abstract void readBody(InputStream data) throws IOException;

    protected abstract void writeFields(OutputStream data) throws IOException;

    @Override
    public void writeBody(final OutputStream data) throws IOException {
        writeFields(data);
    }
}
