package qnext.services.support;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The loaded plug-ins of one kind (peer clients, services, configurations, live extensions or
 * HTTP applications), each under its identification, in the order they were loaded. The
 * registered object is the kind's template: the lookups return it, create makes a new object of
 * its class for a zone or a dialog of its own.
 */
public final class ServiceRegistry {

	private final HashMap templates = new HashMap();
	private final ArrayList order = new ArrayList();

	// register a template under its identification; a later one of the same identification replaces it.

	public synchronized void register (String id, Object template) {
		Object old = templates.put(id, template);
		if (old != null)
			order.remove(old);
		order.add(template);
	}

	// return the template of the identification, or null.

	public synchronized Object getTemplate (String id) {
		return id == null ? null : templates.get(id);
	}

	// the lookup, under each name it is called by.

	public Object getService (String id) { return getTemplate(id); }

	public Object getClient (String id) { return getTemplate(id); }

	public Object getConfiguration (String id) { return getTemplate(id); }

	public Object find (String id) { return getTemplate(id); }

	public Object findService (String id) { return getTemplate(id); }

	public Object findConfiguration (String id) { return getTemplate(id); }

	// return the templates in loading order.

	public synchronized Object[] toArray () {
		return order.toArray();
	}

	// create a new object of the template's class, or null when none is registered or it can't be made.

	public Object create (String id) {
		Object template = getTemplate(id);
		if (template == null)
			return null;
		try {
			return template.getClass().getDeclaredConstructor().newInstance();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
