/*
 * Serves event 32 resource requests by unpacking the request map and handing every field to the
 * Redirect's resource provider; the work happens there, and the handler returns null, producing no
 * ServerEvents.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.redirect.Redirect;

public class ResourceRequestHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ResourceRequestHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 32) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		String requestUuid = (String) m.get("requestUuid");
		// requestorUid, zoneId, fromByte and toByte are required: a missing one throws
		// NullPointerException on unboxing before the provider is called.
		Integer requestorUid = ((Long) m.get("requestorUid")).intValue();
		Integer zoneId = ((Long) m.get("zoneId")).intValue();
		String resUniqueId = (String) m.get("resUniqueId");
		Boolean recurseProperties = (Boolean) m.get("recurseProperties");
		Boolean download = (Boolean) m.get("download");
		String mimeType = (String) m.get("mimeType");
		String resPropsJson = (String) m.get("resProps");
		String recPropFilterJson = (String) m.get("recPropFilter");
		Integer fromByte = ((Long) m.get("fromByte")).intValue();
		Integer toByte = ((Long) m.get("toByte")).intValue();
		Boolean failed = (Boolean) m.get("failed");

		// Segment bounds are optional: an absent key stays null instead of failing like the byte
		// range above.
		Integer segmentStart = m.get("segmentStart") != null ? ((Long) m.get("segmentStart")).intValue() : null;
		Integer segmentEnd = m.get("segmentEnd") != null ? (((Long) m.get("segmentEnd")).intValue()) : null;
		Boolean ranged = (Boolean) m.get("ranged");

		// Only failed gets a default, false when absent; recurseProperties, download and ranged
		// may reach the provider as null.
		redirect.getResourceProvider()
				.provideResource(requestorUid, requestUuid, zoneId,
						resUniqueId, recurseProperties, download, mimeType, resPropsJson, recPropFilterJson,
						fromByte, toByte, failed == null ? false : failed,
						segmentStart, segmentEnd, ranged);

		return null;
	}
}
