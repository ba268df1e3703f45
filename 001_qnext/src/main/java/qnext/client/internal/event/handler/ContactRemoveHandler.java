/*
 * Forwards every CONTACT_REMOVE resource event (event 8192) as a contact-remove event (41)
 * carrying the mid, uid, contact name and group from the map.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.ServerEventContactRemove;
import qnext.client.redirect.Redirect;

public class ContactRemoveHandler extends ContactTreeHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ContactRemoveHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("CONTACT_REMOVE")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		String name = getString(m, "name");
		String group = getString(m, "group");

		// Unlike the status and details handlers, no mid filter applies here, so a null or nonzero
		// mid is passed on unchanged to ServerEventContactRemove.
		List al = super.createEventList(41,
				new ServerEventContactRemove(mid, uid, name, group));

		return al;
	}
}
