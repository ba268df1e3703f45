/*
 * Views a parsed server response as a command reply, reading its numeric header fields and lazily
 * splitting its "body" into records. The parsed records are cached until appendBody changes the
 * body.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.handler.MySpaceProtocolException;

import java.util.List;
import java.util.Map;

public class BodyResponse extends ServerResponse {

	private List<Map<String, String>> parsedBody = null;
	public BodyResponse(ServerResponse r) {
		super(r);

	}

	public int getCommand() {
		return getInt(Tokens.command);
	}

	public int getDsn() {
		return getInt(Tokens.dataSeqNum);
	}

	public int getListId() {
		return getInt(Tokens.listId);
	}

	public int getRequestId() {
		return getInt("rid");
	}

	public List<Map<String, String>> getRecords() throws MySpaceProtocolException {
		if (parsedBody == null) {
			// Parsed once; later calls return the same list.
			parsedBody = parseRecords(getValue("body"));
		}

		return parsedBody;
	}

	public String getBody() {
		return getValue("body");
	}

	public void appendBody(String s) {
		// The new text goes before the existing body, joined by the record separator. The map is
		// shared with the wrapped response, so that response sees the change too.
		fields.put("body", s + recordSeparator + getBody());
		if (parsedBody != null) {
			// Dropping the cache makes the next getRecords reparse.
			parsedBody.clear();
			parsedBody = null;
		}
	}
}
