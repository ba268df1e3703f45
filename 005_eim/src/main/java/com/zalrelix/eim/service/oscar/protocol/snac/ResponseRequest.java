package com.zalrelix.eim.service.oscar.protocol.snac;

import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;

/**
 * A SNAC request whose replies are read as events; the sender hands them on until the last.
 */
public abstract class ResponseRequest extends SnacCommand {
    private long ownUin = -1L;

    protected ResponseRequest(final int family, final int subtype) {
        super(family, subtype);
    }

    /** Set by the sender before the request goes out. */
    public final synchronized void setOwnUin(final long uin) {
        this.ownUin = uin;
    }

    public final synchronized long getOwnUin() {
        return ownUin;
    }

    /**
     * @return the event a SNAC stands for when it answers this request, else null
     */
    public abstract Command readResponse(SnacPacket packet);

    /** Whether no more replies follow this one. */
    public abstract boolean isLast(Command response);

    /**
     * @return what to send once the last reply came (such as an acknowledgement), or null
     */
    public abstract SnacCommand createFollowUp();
}
