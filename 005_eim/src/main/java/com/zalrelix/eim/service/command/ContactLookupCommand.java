package com.zalrelix.eim.service.command;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.handler.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Adds a contact entry to a contact list, and to a group of that list.
 */
public class ContactLookupCommand extends BaseCommand {

	public ContactLookupCommand(RequestQueue flags) {
		super(flags);
	}

	/** The contact list the entry belongs to */
	public ContactListType getCategory() {
		return ContactListType.fromCode(getArg(0));
	}

	/**
	 * The contact to update.  Only returns a value for RL, or when the extended
	 * role is set; for other cases use {@link #getIdentifier()}.
	 */
	public String getUid() {
		// Whether a uid is returned depends on the role, but where it sits depends on the flag:
		// with the extended flag it is argument 2, after the index.
		if (getCategory() == ContactListType.REVERSE || flags.forRole(RequestQueue.EXTENDED)) {
			if (flags.hasFlag(RequestQueue.EXTENDED)) {
				return getArg(2);
			} else {
				return getArg(1);
			}
		} else {
			return null;
		}
	}

	/**
	 * Only present for an extended session; otherwise -1.
	 */
	public int getIndex() {
		// The index is argument 1 only in the extended format.
		if (flags.hasFlag(RequestQueue.EXTENDED)) {
			return IdValidator.parseId(getArg(1));
		} else {
			return -1;
		}
	}

	/**
	 * Identifies the user in the list.
	 */
	public String getIdentifier() {
		if (flags.hasFlag(RequestQueue.EXTENDED)) {
			return getArg(2);
		} else {
			return getArg(1);
		}
	}

	/**
	 * Names the group to look up for the contact.
	 */
	public String getSecondaryValue() {
		if (flags.hasFlag(RequestQueue.EXTENDED)) {
			return getArg(3);
		} else {
			return getArg(2);
		}
	}

	@Override
	protected void execute(MsnSession session) throws IOException {
		super.execute(session);
		OfflineMessageStore offlineStore = (OfflineMessageStore) session.getHandler();

		ContactListType listType = getCategory();
		// Reverse-list entries go straight to the handler and are never placed in a group.
		if (listType == ContactListType.REVERSE) {
			offlineStore.addUser(ContactManager.getInstance().createUidUser(getUid()));
		} else {
			ContactRepository contactRepo = ((ServiceContext) offlineStore.getContext()).getContactRepository();
			UidUser contact;
			// Forward-list and extended entries are resolved through the repository. A contact
			// without a contact id was removed by its address (RemoveContactCommand), which names it.
			if (listType == ContactListType.FORWARD || flags.hasFlag(RequestQueue.EXTENDED)) {
				// Look up current data in the contact details
				try {
					contact = contactRepo.createUser("StrInter2", getIdentifier());
				} catch (EIMExceptionContainer e) {
					contact = null;
				}
				if (contact == null) {
					contact = ContactManager.getInstance().createUidUser(getIdentifier());
				}
			} else {
				// For other lists without the extended flag the user is built from the identifier.
				contact = ContactManager.getInstance().createUidUser(getIdentifier());
			}
			if (contact != null) {
				com.zalrelix.eim.model.ContactListType type = ProtocolMapper.toListType(listType);
				try {
					// A group that cannot be resolved is logged, and the contact is not added; without
					// a group the contact leaves the list, where the model keeps it in the default group.
					UidGroup group = getSecondaryValue() == null ? ContactManager.getInstance().getDefaultUidGroup()
							: contactRepo.getGroup(type, getSecondaryValue());
					offlineStore.addToGroup(contact, group, type);
				} catch (EIMExceptionContainer e) {
					EIMLogger.getInstance().traceWarn(LogModule.MSN, e.getMessage());
				}
			}
		}
	}

}
