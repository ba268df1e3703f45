package com.zalrelix.eim.service.command;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.session.OfflineMessageStore;

import java.io.IOException;

/**
 * The server's answer to a group removed (RMG trid id; the list version comes first in EXTENDED_FORMAT): the
 * group stored with that id as its alternative name leaves the list.
 */
public class GroupRemoveHandler extends BaseCommand {

    public GroupRemoveHandler(RequestQueue queue) {
        super(queue);
    }

    @Override
    protected void execute(MsnSession session) throws IOException {
        super.execute(session);
        OfflineMessageStore store = (OfflineMessageStore) session.getStore();
        try {
            store.unbindGroup(((ServiceContext) store.getServiceContext()).getContactRepository().getGroup(
                    ContactListType.MAIN_TYPE, getParam(queue.hasFlag(RequestQueue.EXTENDED_FORMAT) ? 1 : 0)));
        } catch (EIMExceptionContainer e) {
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MSN, e.getMessage());
        }
    }
}
