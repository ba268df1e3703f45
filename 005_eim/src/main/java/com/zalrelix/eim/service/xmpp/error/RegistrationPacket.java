package com.zalrelix.eim.service.xmpp.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-band registration (jabber:iq:register): the fields the server asks for, or the values sent,
 * with the instructions of the form.
 */
public class RegistrationPacket extends IQ {
	private String instructions = null;
	private String title = null;
	private Map<String, String> fields = new LinkedHashMap<String, String>();

	public String getInstructionText() {
		return instructions;
	}

	public void setInstructionText(String instructions) {
		this.instructions = instructions;
	}

	/**
	 * @return the title of the data form the server sent, else null
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The map is kept by reference.
	 */
	public Map<String, String> getFields() {
		return fields;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:register\">");
		if (instructions != null) {
			buf.append("<instructions>").append(escape(instructions)).append("</instructions>");
		}
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				String value = field.getValue();
				if (value == null || value.length() == 0) {
					buf.append('<').append(field.getKey()).append("/>");
				} else {
					buf.append('<').append(field.getKey()).append('>').append(escape(value))
						.append("</").append(field.getKey()).append('>');
				}
			}
		}
		return buf.append("</query>").toString();
	}
}
