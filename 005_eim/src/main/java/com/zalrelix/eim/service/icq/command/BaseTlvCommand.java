package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChains;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;
import com.zalrelix.eim.util.exception.ByteCodec;

import java.util.Collection;

/**
 * Deals with details entries that write and read a single block of TLVs.
 */
abstract class BaseTlvCommand extends OutgoingPacket {

    /**
     * Called during the request phase to allow subclasses to provide data to
     * submit to the server. This method should populate
     * the fields of the passed-in {@link TlvList} instance.
     *
     */
    protected void fillRequest(TlvList params) {
        // by default, do nothing.
    }

    /**
     * Called upon receipt of a response message to allow subclasses to parse
     * its data. This method should pull all desired data from the passed-in
     * {@link TlvChain} instance.
     */
    protected void applyResponse(TlvChain parser) {
        // by default, do nothing.
    }

    /**
     * Writes nothing when the subclass adds no TLVs. Otherwise it writes a ushort data type of 1,
     * then a ushort byte length of the block, then the block itself.
     */
    @Override
    protected void writeTlvs(final Collection<LiveWritable> dest) {

        // create a new request object
        final TlvList params = TlvChains.createMutable();

        // let subclasses populate it.
        fillRequest(params);

        // if subclass populated it with parameters, write them out.
        if (params.getTlvCount() > 0) {

            dest.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(1))); // data type
            // The length is taken after fillRequest has run, so it covers every TLV the subclass
            // added.
            dest.add(MetaDataBlock.wrap(ByteCodec.encodeUShort((int) params.getWritableLength())));
            dest.add(params);
        }
    }

    @Override
    protected void readTlvs(final MetaDataBlock buffer) {
        // Buffers of four bytes or fewer hold at most the header and are ignored, leaving subclass
        // state unchanged.
        if (buffer.getDataLength() > 4) {
            final int data_type = ByteCodec.readUShort(buffer, 0);
            final int data_length = ByteCodec.readUShort(buffer, 2);

            // Only data type 1 with a nonzero length is parsed. The chain is read from the
            // data_length bytes that follow the four-byte header.
            if (data_type == 1 && data_length > 0) {

                applyResponse(TlvChains.readChain(buffer.subBuffer(4, data_length)));
            }
        }
    }

}
