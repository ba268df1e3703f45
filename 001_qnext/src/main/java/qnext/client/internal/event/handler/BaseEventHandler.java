/*
 * Shared base for the server event handlers: it holds the Redirect and owner id given to its
 * constructor, offers typed readers for the decoded event map, and builds single-element
 * ServerEvent lists attributed to the owner with no user name.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerEvent;
import qnext.client.redirect.Redirect;

public class BaseEventHandler {
	protected Redirect redirect;
	protected Integer ownerId;

	public BaseEventHandler(Redirect redirect, Integer ownerId) {
		this.redirect = redirect;
		this.ownerId = ownerId;
	}

	protected Integer getInteger(Map map, String key) {
		// Numbers arrive as Long; a value of another type throws ClassCastException, and intValue
		// keeps only the low 32 bits, so 4294967297 becomes 1.
		Long val = (Long) map.get(key);
		if (val == null) {
			return null;
		}

		return val.intValue();
	}

	protected Boolean getBoolean(Map map, String key) {
		Boolean val = (Boolean) map.get(key);
		if (val == null) {
			return null;
		}

		return val;
	}

	protected boolean getBooleanOrDefault(Map map, String key, boolean def) {
		Boolean val = (Boolean) map.get(key);
		if (val == null) {
			return def;
		}

		return val.booleanValue();
	}

	protected String getString(Map map, String key) {
		return (String) map.get(key);
	}

	protected List wrapInList(ServerEvent event) {
		List ret = new ArrayList();
		ret.add(event);
		return ret;
	}

	protected ServerEvent createEvent(int event, Object o) {
		return new ServerEvent(ownerId, null, event, o);
	}

	protected List createEventList(int eventId, Object o) {
		ServerEvent evt = createEvent(eventId, o);
		return wrapInList(evt);
	}

}
