package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;

import java.io.IOException;

/**
 * A contact added to a list before MSNP10 ("ADD trid list version address name [group]"): the
 * answer to the user's own ADD, or a notice that someone put the user on his list (RL).
 */
public class AddContact extends BaseCommand {

	public AddContact(RequestQueue flags) {
		super(flags);
	}

	public ContactListType getList() {
		return ContactListType.fromCode(getArg(0));
	}

	public String getEmail() {
		return getArg(2);
	}

	public String getNickname() {
		return StringCodecUtil.decodeURL(getArg(3));
	}

	/**
	 * A contact on the reverse list waits for the user's answer; on the other lists it joins the
	 * list, in the group whose id follows the name (in the default group, where MSNP8 puts a contact
	 * added without a group).
	 */
	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		ContactManager manager = ContactManager.getInstance();
		OfflineMessageStore store = (OfflineMessageStore) session.getHandler();
		UidUser account = manager.createUidUser(getEmail());
		if (getList() == ContactListType.REVERSE) {
			store.setPending(account, null);
			return;
		}
		EIMUser user = manager.createUser(account, EIMDetailsUser.createDetailsNickName(getNickname()));
		UidGroup group = manager.getDefaultUidGroup();
		if (getArg(4) != null) {
			try {
				group = ((ServiceContext) store.getContext()).getContactRepository().getGroup(
						com.zalrelix.eim.model.ContactListType.MAIN_TYPE, getArg(4));
			} catch (EIMExceptionContainer e) {
				EIMLogger.getInstance().traceWarn(LogModule.MSN, e.getMessage());
			}
		}
		store.addToGroup(user, group, ProtocolMapper.toListType(getList()));
	}

}
