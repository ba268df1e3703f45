package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;

/**
 * In these handlers, code 8192 is matched together with a resource name, compared ignoring case.
 */
public interface ServerEventHandler {
	// return true if this event is acceptable, if so handle will be called
	// with the event.
	public boolean accepts(int event, String resource);

	// converts the event's map of key-value pairs into a list of
	// ServerEvent objects, or returns null
	public List handle(int event, String resource, Map m);
}
