/*
 * Applies one contact-list entry. In the plain format arg 0 carries a two-character header before
 * the address, and the optional "F=" nickname and "C=" custom-field prefixes shift where the flag
 * bits, member count and group list sit; the extended format uses fixed positions. execute builds
 * a user with email, custom and nickname details, places it in the permit, deny and main lists
 * according to the flag bits, and marks it pending. It clears the handler's address book once the
 * repository's contact and group counts match the store's.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.UserTypeInfo;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UserAddCommand extends BaseCommand {

	public UserAddCommand(RequestQueue flags) {
		super(flags);
	}

	@Override
	protected boolean hasReply() {
		return false;
	}

	public String getEmail() {
		String email = getArg(0);
		if (flags.hasFlag(RequestQueue.EXTENDED)) {
			return email;
		} else {
			// Drops the first two characters of arg 0; an extended arg 0 is already the bare
			// address.
			return email.substring(2);  // Remove header
		}
	}

	public UserTypeInfo getTypeInfo() {
		// Strips the two characters whether or not the extended flag is set.
		String code = getArg(0).substring(2);  // Remove header
		return UserTypeInfo.fromCode(code);
	}

	public String getNickname() {
		String nickValue = getArg(1);
		// In the plain format without an "F=" arg 1, falls back to the email, then the type name,
		// then the custom field, and returns it undecoded.
		if (!flags.hasFlag(RequestQueue.EXTENDED)) {
			nickValue = getArg(1);
			if (nickValue != null && nickValue.startsWith("F=")) {
				nickValue = nickValue.substring(2);  // Remove header
			} else {
				if (getEmail() != null) {
					return getEmail();
				} else if (getTypeInfo() != null) {
					return getTypeInfo().getName();
				} else {
					return getCustomField();
				}
			}
		}
		return StringCodecUtil.decodeURL(nickValue);
	}

	public String getCustomField() {
		// Read only when the CONTACT_INFO role is set and arg 2 carries the "C=" prefix, which is
		// removed.
		if (flags.forRole(RequestQueue.CONTACT_INFO)) {
			String customField = getArg(2);
			if (customField != null && customField.startsWith("C=")) {
				return customField.substring(2);
			}
		}
		return null;
	}

	public int getFlagBits() {
		if (flags.hasFlag(RequestQueue.EXTENDED)) {
			return IdValidator.parseId(getArg(2));
		} else if (getArg(1) == null || !getArg(1).startsWith("F=")) {
			return IdValidator.parseId(getArg(1));
		} else if (getArg(2) == null || !getArg(2).startsWith("C=")) {
			return IdValidator.parseId(getArg(2));
		} else {
			return IdValidator.parseId(getArg(3));
		}
	}

	public String[] getGroupNames() {
		// An empty argument list yields no groups.
		if (getArgCount() < 1) {
			return new String[0];
		}
		String membership;
		// The group list is arg 5 when arg 1 has the "F=" prefix and arg 3 otherwise; commas split
		// it, so "1,4" gives two names.
		if (getArg(1) != null && getArg(1).startsWith("F=")) {
			membership = getArg(5);
		} else {
			membership = getArg(3);
		}
		if (membership != null) {
			return membership.split(",");
		} else {
			return new String[0];
		}
	}

	public int getMemberCount() {
		if (!flags.hasFlag(RequestQueue.EXTENDED)) {
			// Reads arg 2, or arg 4 when arg 2 is a "C=" field; the extended format always reports
			// 1.
			if (getArg(2) == null || !getArg(2).startsWith("C=")) {
				return IdValidator.parseId(getArg(2));
			} else {
				return IdValidator.parseId(getArg(4));
			}
		}
		return 1;
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		ContactManager manager = ContactManager.getInstance();
		OfflineMessageStore store = (OfflineMessageStore) session.getHandler();
		ContactRepository contactRepo = ((ServiceContext) store.getContext()).getContactRepository();

		String[] groupNames = getGroupNames();
		String custom = getCustomField();
		int flagBits = getFlagBits();

		// Add account
		UidUser account = manager.createUidUser(getEmail(), ProtocolMapper.serviceFromType(getMemberCount()));

		// Email is always stored, "StrInter2" only with a custom field, and the nickname goes
		// under both the alias and nick keys.
		Map<String, String> details = new HashMap<String, String>();
		details.put("StrEmail", getEmail());
		if (custom != null) {
			details.put("StrInter2", getCustomField());
		}
		details.put("StrNameAlias", getNickname());
		details.put("StrNameNick", getNickname());
		EIMUser user = manager.createUser(account, new EIMDetailsUser(details));

		// Set permissions
		if ((flagBits & ContactListType.ALLOW.getValue()) == ContactListType.ALLOW.getValue()) {
			// Each bit is tested on its own, so one flag word can place the user in permit and
			// deny at once, each in the default group.
			store.addToGroup(user, manager.getDefaultUidGroup(), com.zalrelix.eim.model.ContactListType.PERMIT_TYPE);
		}
		if ((flagBits & ContactListType.BLOCK.getValue()) == ContactListType.BLOCK.getValue()) {
			store.addToGroup(user, manager.getDefaultUidGroup(), com.zalrelix.eim.model.ContactListType.DENY_TYPE);
		}

		// Add to pending list
		if ((flagBits & ContactListType.REVERSE.getValue()) == ContactListType.REVERSE.getValue()) {
			// A pending entry needs both the reverse and pending bits.
			if ((flagBits & ContactListType.PENDING.getValue()) == ContactListType.PENDING.getValue()) {
				store.setPending(account, null);
			}
		}

		// Add to the forward list, in the default group or the listed ones
		if (groupNames.length == 0) {
			// With no listed groups, the forward bit alone decides whether the user joins the
			// default main group.
			if ((flagBits & ContactListType.FORWARD.getValue()) == ContactListType.FORWARD.getValue()) {
				store.addToGroup(user, manager.getDefaultUidGroup(), com.zalrelix.eim.model.ContactListType.MAIN_TYPE);
			}
		} else {
			if ((flagBits & ContactListType.FORWARD.getValue()) != ContactListType.FORWARD.getValue()) {
				// Listed groups are still applied when the forward bit is missing; only a warning
				// is logged.
				EIMLogger.getInstance().traceWarn(LogModule.MSN, "User added to groups without forward list");
			}
			for (String groupName : groupNames) {
				try {
					// Each group name resolves on its own; a failed lookup is logged and the loop
					// moves on to the next name.
					store.addToGroup(user, contactRepo.getGroup(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, groupName), com.zalrelix.eim.model.ContactListType.MAIN_TYPE);
				} catch (EIMExceptionContainer e) {
					EIMLogger.getInstance().traceWarn(LogModule.MSN, e.getMessage());
				}
			}
		}
		// All contacts and groups of the repository have been received
		if (contactRepo.getContactCountTotal() == store.getContactCount() && contactRepo.getContactCountInGroup(com.zalrelix.eim.model.ContactListType.MAIN_TYPE) == store.getGroupCount()) {
			((OfflineMessageStore) session.getHandler()).setAddressBook((AddressBookModel) null);
		}
	}

}
