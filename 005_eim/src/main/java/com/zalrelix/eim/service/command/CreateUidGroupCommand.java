package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Reads a group notice whose parameter layout depends on the queue's EXTENDED_FORMAT flag, then
 * adds the group the server made (by ADG) to the list.
 */
public class CreateUidGroupCommand extends BaseCommand {

    public CreateUidGroupCommand(RequestQueue queue) {
        super(queue);
    }

    public int getGroupId() {
        return IdValidator.parseId(getParam(0));
    }

    /**
     * In extended format parameter 0 holds the group id, so the raw name moves to parameter 1.
     */
    public String getRawName() {
        if (queue.hasFlag(RequestQueue.EXTENDED_FORMAT)) {
            return getParam(1);
        }
        return getParam(0);
    }

    /**
     * Shifted the same way as getRawName, and URL-decoded.
     */
    public String getName() {
        if (queue.hasFlag(RequestQueue.EXTENDED_FORMAT)) {
            return StringCodecUtil.decodeURL(getParam(2));
        }
        return StringCodecUtil.decodeURL(getParam(1));
    }

    @Override
    protected void execute(MsnSession session) throws IOException {
        super.execute(session);
        // The server made the group: it joins the list as a listed one (LSG) does, by its decoded
        // name, with the server's group id (the parameter getName reads) as its alternative name.
        UidGroup current = ContactManager.getInstance().createUidGroup(StringCodecUtil.decodeURL(getRawName()), getName());
        ((OfflineMessageStore) session.getListener()).addGroup(current);
    }
}
