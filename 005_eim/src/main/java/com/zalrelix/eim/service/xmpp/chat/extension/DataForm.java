package com.zalrelix.eim.service.xmpp.chat.extension;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data form (jabber:x:data) of a type (form, submit, cancel, result) with its fields.
 */
public class DataForm implements ExtensionElement {
	public static final String NAMESPACE = "jabber:x:data";

	private final String type;
	private String title = null;
	private final List<String> instructions = new ArrayList<String>();
	private final List<FormField> fields = new ArrayList<FormField>();

	public DataForm(String type) {
		this.type = type;
	}

	/**
	 * @return the form carried by the iq (or in its child element), or null if it has none
	 */
	public static DataForm fromIq(IQ iq) {
		ExtensionElement form = iq.getExtension("x", NAMESPACE);
		return form instanceof DataForm ? (DataForm) form : null;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public synchronized void addInstruction(String instruction) {
		instructions.add(instruction);
	}

	public synchronized void addField(FormField field) {
		fields.add(field);
	}

	public synchronized Iterator<FormField> getFields() {
		return new ArrayList<FormField>(fields).iterator();
	}

	public synchronized FormField getField(String variable) {
		for (FormField field : fields) {
			if (variable.equals(field.getVariable())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * @return an empty submit form, to fill in as the answer to this one
	 */
	public DataForm createReply() {
		return new DataForm("submit");
	}

	/**
	 * Sets the value of a field: "1" or "0" for true or false.
	 *
	 * @throws IllegalArgumentException if the form has no such field
	 */
	public void setFieldValue(String variable, boolean value) {
		setFieldValue(variable, value ? "1" : "0");
	}

	public void setFieldValue(String variable, String value) {
		FormField field = getField(variable);
		if (field == null) {
			throw new IllegalArgumentException("Field not found for the specified variable name: " + variable);
		}
		field.resetValues();
		field.addValue(value);
	}

	/**
	 * @return the form as the extension element to send
	 */
	public ExtensionElement getFormElement() {
		return this;
	}

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public synchronized String toXml() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"").append(NAMESPACE).append("\" type=\"")
			.append(Stanza.escape(type)).append("\">");
		if (title != null) {
			buf.append("<title>").append(Stanza.escape(title)).append("</title>");
		}
		for (String instruction : instructions) {
			buf.append("<instructions>").append(Stanza.escape(instruction)).append("</instructions>");
		}
		for (FormField field : fields) {
			buf.append(field.toXml());
		}
		return buf.append("</x>").toString();
	}
}
