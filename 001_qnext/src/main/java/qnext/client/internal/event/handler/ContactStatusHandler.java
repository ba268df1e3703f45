/*
 * Translates CONTACT_STATUS resource events (event 8192) with mid 0 into a state-change
 * ServerEvent for the contact, whose uid is parsed from the map's name field. The client type
 * string is reduced to a numeric code, and offline contacts get a fixed state. Nonzero mids yield
 * null.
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

public class ContactStatusHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ContactStatusHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("CONTACT_STATUS")) {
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
		String clientType = getString(m, "clientType");
		String name = getString(m, "name");

		List list;
		if (mid == 0) {
			Integer contactuid = Integer.parseInt(name);
			// Codes: QNEXT gives 0, MULTI gives 4, any other type gives 1, ignoring case; a null
			// clientType throws NullPointerException.
			int clientClient;
			if (clientType.equalsIgnoreCase("QNEXT")) {
				clientClient = 0;
			}
			else if (clientType.equalsIgnoreCase("MULTI")) {
				clientClient = 4;
			}
			else {
				clientClient = 1;
			}

			// The name sent with the event comes from the username cache keyed by the parsed uid,
			// replacing the numeric name read from the map.
			name = redirect.getUsernameCache().getUserName(contactuid);

			ServerEventStateChange change = null;
			// A missing online flag throws NullPointerException when unboxed here.
			if (isOnline) {
				change = new ServerEventStateChange(clientClient,
						state, msg);
			}
			else {
				// offline contacts are reported with state 99
				change = new ServerEventStateChange(clientClient,
						99, msg);
			}

			list = wrapInList(new ServerEvent(contactuid, name,
					1, change));
		}
		else {
			list = null;
		}

		return list;
	}
}
