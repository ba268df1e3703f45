/*
 * Turns event 8 client status maps into a state-change ServerEvent for the reporting user, except
 * for clients of type qnext or multi (ignoring case), which yield null.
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

public class ClientStatusHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ClientStatusHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		// uid and clientState are required: either one missing throws NullPointerException on
		// unboxing, as does a missing clientType at the comparison below.
		Integer uid = ((Long) m.get("uid")).intValue();
		Integer clientState = ((Long) m.get("clientState")).intValue();
		String statusMessage = (String) m.get("clientStatusMessage");
		String userName = (String) m.get("userName");
		String clientType = (String) m.get("clientType");

		List al;
		if (clientType.equalsIgnoreCase("qnext")
				|| clientType.equalsIgnoreCase("multi")) {
			al = null;
		}
		else {
			// The first argument is fixed at 1 here, and the event is attributed to the reporting
			// uid and userName rather than the owner.
			ServerEventStateChange change = new ServerEventStateChange(
					1, clientState,
					statusMessage);

			al = wrapInList(new ServerEvent(uid, userName, 1,
					change));
		}

		return al;
	}
}
