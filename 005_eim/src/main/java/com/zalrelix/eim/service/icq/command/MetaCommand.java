package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A command of the ICQ meta protocol, either built to be sent or parsed from a received chunk.
 */
public abstract class MetaCommand {

    /** Chunk type of a meta request. */
    public static final int META_REQUEST = 0x07D0;

    private final long userId;
    private final MetaCommandKind kind;
    private final int requestId;
    private final ByteBlock body;

    protected MetaCommand(final long userId, final MetaCommandKind kind, final int requestId) {
        this.userId = userId;
        this.kind = kind;
        this.requestId = requestId;
        this.body = ByteBlock.EMPTY_BLOCK;
    }

    protected MetaCommand(final MetaPacket data) {
        this.userId = data.getUserId();
        this.kind = MetaCommandKind.of(data.getSubtype());
        this.requestId = data.getRequestId();
        this.body = data.getBody();
    }

    public final long getUserId() {
        return userId;
    }

    public final MetaCommandKind getKind() {
        return kind;
    }

    public final int getRequestId() {
        return requestId;
    }

    /** The received body; empty for a command built to be sent. */
    public final ByteBlock getBody() {
        return body;
    }

    /** Writes what follows the meta header. */
    public abstract void writeBody(OutputStream data) throws IOException;

    /**
     * Writes the whole chunk: its length, then header and body.
     */
    public void write(final OutputStream out) throws IOException {
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        StreamCodec.writeLong(chunk, userId);
        StreamCodec.writeShort(chunk, META_REQUEST);
        StreamCodec.writeShort(chunk, requestId);
        StreamCodec.writeShort(chunk, kind.getCode());
        writeBody(chunk);
        if (chunk.size() > 0xffff) {
            throw new IOException("Meta chunk too long: " + chunk.size());
        }
        StreamCodec.writeShort(out, chunk.size());
        chunk.writeTo(out);
    }

    @Override
    public String toString() {
        return "MetaCommand: userId=" + userId + ", kind=" + kind + ", requestId=" + requestId;
    }
}
