/*
 * Folds the shutdown, restart and update flags of event 128 into one bit mask and reports it as a
 * type 8 ServerEvent with uid 0 and no user name.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.event.ServerEventShutdownAction;
import qnext.client.redirect.Redirect;

public class ShutdownStateHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ShutdownStateHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 128) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		// collect the server's flags into a bit mask
		int state = 0;
		Boolean val = (Boolean) m.get("shutdown");
		if (val != null && val.booleanValue()) {
			// Bits: shutdown 1, restart 2, updatesAvailable 4, updatesRequired 8 (010 is octal);
			// absent or false flags leave their bit clear, so shutdown plus updatesRequired gives
			// 9.
			state |= 01;
		}

		val = (Boolean) m.get("restart");
		if (val != null && val.booleanValue()) {
			state |= 02;
		}

		val = (Boolean) m.get("updatesAvailable");
		if (val != null && val.booleanValue()) {
			state |= 04;
		}

		val = (Boolean) m.get("updatesRequired");
		if (val != null && val.booleanValue()) {
			state |= 010;
		}

		// With no flags set the mask is 0 and the event is still sent.
		ServerEventShutdownAction action = new ServerEventShutdownAction(state);
		return wrapInList(new ServerEvent(0, null,
				8, action));
	}
}
