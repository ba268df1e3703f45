/*
 * Serializes an outgoing packet's fields into the wire format, and checks contact ids through
 * IdValidator before they are used.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.handler.MySpaceException;
import com.zalrelix.eim.util.text.IdValidator;

import java.util.Iterator;

class OutgoingPacket extends BasePacket implements MySpacePacket {

	protected static void validateContactId(String contactId)
			throws MySpaceException {
		if (!IdValidator.isValid(contactId)) {
			throw new MySpaceException("Invalid contact ID");
		}
	}

	/**
	 * Each entry becomes "\key\value" in insertion order, closed by "\final\". A logout packet
	 * with session key 123 gives "\logout\\sesskey\123\final\". Values are written as stored, so
	 * any escaping must happen when they are put.
	 */
	public String serialize() {
		final Iterator<String> keys = fields.keySet().iterator();
		final StringBuilder sb = new StringBuilder();
		while (keys.hasNext()) {
			final String key = keys.next();
			if (key == null) {
				continue;
			}
			sb.append('\\').append(key);
			sb.append('\\').append(fields.get(key));
		}

		sb.append('\\').append(finalKey).append('\\');
		return sb.toString();
	}
}
