/*
 * Converts OWNER_STATUS resource events (event 8192) with mid 0 into a state-change ServerEvent
 * for the owner's uid, named from the username cache; other mids yield null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.request.HttpRequest;

public class OwnerStatusHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public OwnerStatusHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("OWNER_STATUS")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		Boolean isOnline = getBoolean(m, "online");
		Integer state = HttpRequest.fromEimState(getInteger(m, "state"));
		String msg = getString(m, "statusMessage");
		List events;
		// A missing mid throws NullPointerException on unboxing.
		if (mid == 0) {
			String name = redirect.getUsernameCache().getUserName(uid);
			// The first argument is fixed at 0, the same code ContactStatusHandler assigns to
			// QNEXT clients, and the mapped state is used with no offline override.
			ServerEventStateChange change = new ServerEventStateChange(
					0, state, msg);
			events = wrapInList(new ServerEvent(uid, name,
					1, change));
		}
		else {
			events = null;
		}
		return events;
	}
}
