/*
 * Handler for event 4 that reads a client's uid, user name and client type from the event map and
 * produces no events, returning null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.redirect.Redirect;

public class ClientInfoHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ClientInfoHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 4) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public List handle(int event, String resource, Map m) {
		List events = null;
		// The uid is cast and unboxed directly, so a missing uid throws NullPointerException
		// before the handler returns.
		Integer uid = ((Long) m.get("uid")).intValue();
		String userName = (String) m.get("userName");
		String clientType = (String) m.get("clientType");
		return events;
	}
}
