/*
 * Converts CONTACT_AVATAR resource events (event 8192) into an avatar-change event (16) for the
 * contact, but only when the map's mid is 0; other mids give null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.redirect.Redirect;

public class ContactAvatarHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ContactAvatarHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("CONTACT_AVATAR")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		String hash = getString(m, "avatarHash");
		String name = getString(m, "name");
		// A missing desktopAvatar flag is treated as false.
		Boolean desktop = getBooleanOrDefault(m, "desktopAvatar", false);

		List al;
		// A missing mid throws NullPointerException on unboxing; the contact's uid is parsed from
		// its name, so a non-numeric name such as "bob" throws NumberFormatException.
		if (mid == 0) {
			Integer contactuid = Integer.parseInt(name);
			al = super.createEventList(
					16,
					new ServerEventAvatarChange(contactuid, hash, desktop));
		}
		else {
			al = null;
		}

		return al;
	}
}
