package com.zalrelix.eim.service.icq.command;

/**
 * The meta subtypes the commands of this package send.
 */
final class MetaType {

    /** Request of a user's full details by user id. */
    static final MetaCommandKind LONG_COMMAND = MetaCommandKind.define(0x04B2, "LONG_COMMAND");

    /** Own notes. */
    static final MetaCommandKind NOTES_INFO = MetaCommandKind.define(0x0406, "NOTES_INFO");

    /** Own details as little-endian detail TLVs. */
    static final MetaCommandKind EXTENDED_INFO = MetaCommandKind.define(0x0C3A, "EXTENDED_INFO");

    /** Directory details as a block of TLVs. */
    static final MetaCommandKind DIR_INFO = MetaCommandKind.define(0x0FA0, "DIR_INFO");

    private MetaType() {
    }
}
