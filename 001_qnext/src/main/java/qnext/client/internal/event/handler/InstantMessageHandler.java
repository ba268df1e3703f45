/*
 * Wraps incoming event 1 instant messages in a type 2 ServerEvent attributed to the sender,
 * carrying the text, send time and IM type.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.event.ServerEventInstantMessage;
import qnext.client.redirect.Redirect;

public class InstantMessageHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public InstantMessageHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 1) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		String msg = (String) m.get("toMessage");
		Long sentAt = (Long) m.get("sentAt");
		// fromUid is required: a missing value throws NullPointerException, while a missing sentAt
		// or toMessage simply stays null.
		Integer uid = ((Long) m.get("fromUid")).intValue();
		String userName = (String) m.get("userName");
		Long imTypeLong = (Long) m.get("imType");
		// The IM type defaults to 1 when the map has no imType entry.
		int imType = 1;
		if (imTypeLong != null) {
			imType = imTypeLong.intValue();
		}

		ServerEventInstantMessage se = new ServerEventInstantMessage(uid, msg,
				imType, sentAt, false, 0);
		return wrapInList(new ServerEvent(uid, userName, 2, se));
	}
}
