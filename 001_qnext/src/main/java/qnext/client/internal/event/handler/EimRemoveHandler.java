/*
 * Handles ACCOUNT_REMOVE resource events (event 8192) by removing the account with the map's mid
 * from the Redirect's EIM list and reporting it as event 64 wrapped around an EimAccountAddEvent.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.EimAccountAddEvent;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.RedirectEIM;

public class EimRemoveHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public EimRemoveHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("ACCOUNT_REMOVE")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Long uid = (Long) m.get("uid");
		// uid is only checked for presence; without uid or mid the handler returns null before the
		// list is changed.
		if (uid == null) {
			return null;
		}

		Long midl = (Long) m.get("mid");
		if (midl == null) {
			return null;
		}

		int mid = midl.intValue();

		logger.info("received server request to remove eim : " + mid);
		// Whatever removeEimByMid returns is passed straight into the event.
		RedirectEIM eim = redirect.getEimList().removeEimByMid(mid);

		return wrapInList(createEvent(64,
				new EimAccountAddEvent(eim)));
	}
}
