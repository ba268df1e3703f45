package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.icq.DirInfoTlv;

/**
 * A single TLV kept as an entry of a directory request.
 */
final class ContactGroup extends DetailTags implements DirInfoTlv {

    private final Tlv tlv;

    ContactGroup(final Tlv tlv) {
        this.tlv = tlv;
    }

    @Override
    protected Tlv toTlv() {
        return tlv;
    }
}
