/*
 * Converts GROUP_REMOVE resource events (event 8192) into a group-remove event (40) holding the
 * mid and group name, for any mid value.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.ServerEventGroupRemove;
import qnext.client.redirect.Redirect;

public class GroupRemoveHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public GroupRemoveHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("GROUP_REMOVE")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		String groupname = getString(m, "name");

		// Missing mid or name values are passed on as null, since getInteger and getString return
		// null for absent keys rather than failing.
		List al = super.createEventList(40,
				new ServerEventGroupRemove(mid, groupname));

		return al;
	}
}
