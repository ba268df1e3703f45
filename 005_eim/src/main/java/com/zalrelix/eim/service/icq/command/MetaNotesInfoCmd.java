package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A meta command carrying a user's notes.
 */
public class MetaNotesInfoCmd extends MetaCommandBase {

    private String notes;

    /**
     * Constructor called when building a response from raw data.
     *
     * @param data The raw meta data.
     */
    protected MetaNotesInfoCmd(final MetaPacket data) {
        // notes stays null until readBody fills it from the received body.
        super(data);
    }

    /**
     * Constructor called when building a request command.
     */
    protected MetaNotesInfoCmd(final long userId, final int req, final String note) {
        // A null note is stored as is and reaches writeString unchanged.
        super(userId, MetaType.NOTES_INFO, req);

        notes = note;
    }

    @Override
    protected void readBody(final InputStream data) throws IOException {
        // readBody and writeFields use the same string codec, so a written body reads back to the
        // same notes.
        notes = StreamCodec.readString(data);
    }

    @Override
    protected void writeFields(final OutputStream data) throws IOException {
        StreamCodec.writeString(data, notes);
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public String toString() {

        final StringBuffer buf = new StringBuffer();

        buf.append("MetaNotesInfoCmd: notes=").append(getNotes());
        buf.append(" in: ").append(super.toString());

        return (buf.toString());
    }
}
