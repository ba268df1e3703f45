package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.icq.DirInfoTlv;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A details container that writes its data as the value of one TLV of its own type, and reads it
 * back from such a TLV.
 */
abstract class OutgoingPacket extends DetailTags implements DirInfoTlv {

    /** The type of the TLV that holds this container. */
    protected abstract int getType();

    /** Adds the parts of the TLV value, in order; nothing when there is nothing to send. */
    protected abstract void writeTlvs(Collection<LiveWritable> dest);

    /** Reads the TLV value back. */
    protected abstract void readTlvs(MetaDataBlock buffer);

    @Override
    protected Tlv toTlv() {
        final List<LiveWritable> parts = new LinkedList<LiveWritable>();
        writeTlvs(parts);
        if (parts.isEmpty()) {
            return null;
        }
        return new Tlv(getType(), MetaDataBlock.combine(parts));
    }
}
