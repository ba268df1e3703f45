/*
 * Handles an incoming group-creation command. It reads a group id, a raw name and a URL-decoded
 * name from the parameters. On execution it replaces the matching main-list group in the session's
 * store with a newly created one. The positions of the name parameters depend on the queue's
 * EXTENDED_FORMAT flag, and execute runs the base handling before any lookup.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.session.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

public class CreateUidGroupCommand extends BaseCommand {

    public CreateUidGroupCommand(RequestQueue queue) {
        super(queue);
    }

    public int getGroupId() {
        return IdValidator.parseId(getParam(0));
    }

    /**
     * With EXTENDED_FORMAT the raw name sits one position later, at index 1 instead of 0, and
     * getName follows the same shift from index 1 to index 2.
     */
    public String getRawName() {
        if (queue.hasFlag(RequestQueue.EXTENDED_FORMAT)) {
            return getParam(1);
        }
        return getParam(0);
    }

    public String getName() {
        if (queue.hasFlag(RequestQueue.EXTENDED_FORMAT)) {
            return StringCodecUtil.decodeURL(getParam(2));
        }
        return StringCodecUtil.decodeURL(getParam(1));
    }

    @Override
    protected void execute(MsnSession session) throws IOException {
        super.execute(session);
        OfflineMessageStore store = (OfflineMessageStore) session.getStore();
        ServiceContext serviceContext = (ServiceContext) store.getServiceContext();
        ContactRepository contacts = serviceContext.getContactRepository();
        // The old group is found by its undecoded name, while the new group gets the decoded name
        // and keeps the old group's alternative name. An EIMExceptionContainer raised here is
        // logged as a warning and not rethrown, but an IOException from super.execute still
        // propagates.
        try {
            UidGroup previous = contacts.getGroup(ContactListType.MAIN_TYPE, getRawName());
            UidGroup current =
                    ContactManager.getInstance().createUidGroup(getName(), previous.getNameAlternative());
            store.bindGroup(current, previous);
        } catch (EIMExceptionContainer e) {
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MSN, e.getMessage());
        }
    }
}
