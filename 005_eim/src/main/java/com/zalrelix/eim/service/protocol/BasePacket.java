/*
 * Holds a packet as an ordered map from key to value strings, for both outgoing and incoming
 * packet types. Incoming token lists are paired into keys and values and then unescaped. Values
 * written through putEscaped use "/" and "\" substitutions that are the exact inverse of that
 * unescape. The static record parsers split a response body into one map per record.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.handler.MySpaceProtocolException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class BasePacket implements Tokens {
	public static final String recordSeparator = "\u001c";
	/**
	 * LinkedHashMap keeps insertion order, which serialization and getCommandName rely on.
	 */
	protected Map<String, String> fields;

	BasePacket() {
		fields = new LinkedHashMap<String, String>();
	}

	/**
	 * Shares the other packet's map rather than copying it, so a wrapper and the packet it wraps
	 * see the same changes.
	 */
	BasePacket(BasePacket p) {
		fields = p.fields;
	}

	BasePacket(List<String> data) {
		fields = new LinkedHashMap<String, String>();
		// Clearing the low bit rounds the size down to even. For 5 tokens x is 4, which pairs
		// tokens 0-1 and 2-3 and leaves token 4 to the odd-length branch below.
		for (int i = 0, x = data.size() & ~1; i < x; i += 2) {
			final String param = data.get(i);
			String value = data.get(i+1);
			// Undoing "/2" before "/1" is required: a sent "/2" escapes to "/12", which decodes
			// back to "/2" in this order but would wrongly become "\" if "/1" were replaced first.
			// Values under the "nc" key stay raw.
			if(!param.equals(noCacheKey))
				value = value.replace("/2", "\\").replace("/1", "/");

			// A repeated key overwrites the earlier value but keeps its first position.
			fields.put(param, value);
		}

		final int len = data.size();
		if (len % 2 > 0) {
			EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MS,
					"Packet tokens not multiple of 2, treating last token as key with empty value");
			fields.put(data.get(len - 1), "");
		}
	}

	protected void putEscaped(String k, String v) {
		fields.put(k, escapeValue(v));
	}

	protected void putInt(String k, int v) {
		fields.put(k, String.valueOf(v));
	}

	protected void putBytes(String k, byte[] v) {
		v.toString();
		try {
			fields.put(k, new String(v, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	// "/" becomes "/1" and "\" becomes "/2" so values never contain the field delimiter
	private static String escapeValue(String v) {
		return v.replace("/", "/1").replace("\\", "/2");
	}

	@Override
	public String toString() {
		return fields.toString();
	}

	public static List<Map<String, String>> parseRecords(String body)
	throws MySpaceProtocolException {
		return parseRecordsWithSeparator(body, recordSeparator);
	}

	public static List<Map<String, String>> parseRecordsWithSeparator(
			String body, String separator) throws MySpaceProtocolException {
		final List<Map<String, String>> records = new LinkedList<Map<String, String>>();

		// A null or empty body yields an empty list.
		if (body != null && body.length() > 0) {
			// String.split drops trailing empty tokens, so a body ending in the separator adds no
			// empty field.
			final String[] tokens = body.split(separator);
			String firstToken = null;
			Map<String, String> record = null;
			int end = tokens.length;

			for (int i = 0; i < end; i++) {
				final String token = tokens[i];
				// Limit 2 splits only at the first "=", so values may contain "=", and a token
				// without one gets an empty value.
				final String[] pair = token.split("=", 2);

				if (firstToken == null) {
					firstToken = pair[0];
				}

				// The key of the very first token marks where each record starts: "a=1,b=2,a=3"
				// (separator shown as a comma) yields {a=1,b=2} and {a=3}.
				if (firstToken.equals(pair[0])) {
					if (record != null) {
						records.add(record);
					}
					// HashMap records do not keep key order, and a repeated non-leading key inside
					// a record keeps its last value.
					record = new HashMap<String, String>();
				}

				if (record == null) {

					throw new MySpaceProtocolException(
							"unexpected first token: " + tokens[0]);
				}

				record.put(pair[0], pair.length > 1 ? pair[1] : "");

			} // for

			if (record != null) {
				records.add(record);
			}
		}

		return records;
	}

}
