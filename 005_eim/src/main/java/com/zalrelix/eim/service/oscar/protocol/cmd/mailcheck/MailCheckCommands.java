package com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;
import com.zalrelix.eim.service.snac.factory.CmdFactory;
import com.zalrelix.eim.service.snac.factory.SnacCmdType;

import java.util.Collections;
import java.util.List;

/**
 * The commands of the mail-check family (0x18), and the factory that reads the ones the server
 * sends.
 */
public final class MailCheckCommands implements CmdFactory {
    public static final int FAMILY = 0x0018;
    public static final int VERSION = 0x0001;
    public static final int CMD_STATUS_REQUEST = 0x0006;
    public static final int CMD_UPDATE = 0x0007;
    public static final int CMD_ACTIVATE = 0x0016;

    /** The family and the version the client speaks, as ServiceFactory.getFamilyVersions lists them. */
    public static final int[] FAMILY_INFO = {FAMILY, VERSION};

    public List<CmdType> getCmdTypes() {
        return Collections.<CmdType>singletonList(SnacCmdType.of(FAMILY, CMD_UPDATE));
    }

    public SnacCommand createCommand(final SnacPacket packet) {
        return FAMILY == packet.getFamily() && CMD_UPDATE == packet.getSubtype() ? new MailUpdateCommand(packet) : null;
    }
}
