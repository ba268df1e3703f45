/*
 * Accepts event 2 presence maps and reads uid, location, user name, state, status message and
 * client type, then returns an empty list rather than null.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.redirect.Redirect;

public class PresenceHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public PresenceHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 2) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public List handle(int event, String resource, Map m) {
		// uid, location and state are unboxed directly, so any of them missing throws
		// NullPointerException, and a non-Long value throws ClassCastException.
		Integer uid = ((Long) m.get("uid")).intValue();
		Integer location = ((Long) m.get("location")).intValue();

		String userName = (String) m.get("userName");
		Integer state = ((Long) m.get("state")).intValue();
		String statusMessage = (String) m.get("statusMessage");
		String clientType = (String) m.get("clientType");
		List al = new ArrayList();

		return al;
	}
}
