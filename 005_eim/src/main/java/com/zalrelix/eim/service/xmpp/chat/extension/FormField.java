package com.zalrelix.eim.service.xmpp.chat.extension;

import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A field of a data form (jabber:x:data): its variable, type, label and values.
 */
public class FormField {
	private final String variable;
	private String type = null;
	private String label = null;
	private boolean required = false;
	private final List<String> values = new ArrayList<String>();
	private final List<String> options = new ArrayList<String>();

	public FormField(String variable) {
		this.variable = variable;
	}

	public String getVariable() {
		return variable;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public synchronized void addValue(String value) {
		values.add(value);
	}

	public synchronized void resetValues() {
		values.clear();
	}

	public synchronized Iterator<String> getValues() {
		return new ArrayList<String>(values).iterator();
	}

	/**
	 * Adds a value the field offers to choose from (a list field's option).
	 */
	public synchronized void addOption(String value) {
		options.add(value);
	}

	public synchronized Iterator<String> getOptions() {
		return new ArrayList<String>(options).iterator();
	}

	/**
	 * @return the field to put in the answer to the form, with the variable, type and values of
	 *         this one, or null for a field without variable (a fixed text) which is not answered
	 */
	public synchronized FormField toFormField() {
		if (variable == null) {
			return null;
		}
		FormField answer = new FormField(variable);
		answer.setType(type);
		answer.setRequired(required);
		for (String value : values) {
			answer.addValue(value);
		}
		return answer;
	}

	public synchronized String toXml() {
		StringBuilder buf = new StringBuilder("<field");
		if (label != null) {
			buf.append(" label=\"").append(Stanza.escape(label)).append('"');
		}
		if (variable != null) {
			buf.append(" var=\"").append(Stanza.escape(variable)).append('"');
		}
		if (type != null) {
			buf.append(" type=\"").append(Stanza.escape(type)).append('"');
		}
		buf.append('>');
		if (required) {
			buf.append("<required/>");
		}
		for (String value : values) {
			buf.append("<value>").append(Stanza.escape(value)).append("</value>");
		}
		for (String option : options) {
			buf.append("<option><value>").append(Stanza.escape(option)).append("</value></option>");
		}
		return buf.append("</field>").toString();
	}
}
