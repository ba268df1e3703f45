/*
 * Converts GROUP_ADD resource events (event 8192) into a group-add event (35) carrying the map's
 * mid, default flag and group name, with no filtering on mid.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.ServerEventGroupAdd;
import qnext.client.redirect.Redirect;

public class GroupAddHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public GroupAddHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("GROUP_ADD")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		// getBoolean returns null when default is absent, and that null reaches
		// ServerEventGroupAdd unchanged; a missing mid likewise stays null.
		Boolean def = getBoolean(m, "default");
		String groupname = getString(m, "name");
		Integer mid = getInteger(m, "mid");

		List al = super.createEventList(35,
				new ServerEventGroupAdd(mid, def, groupname));

		return al;
	}
}
