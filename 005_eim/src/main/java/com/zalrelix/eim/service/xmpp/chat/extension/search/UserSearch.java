package com.zalrelix.eim.service.xmpp.chat.extension.search;

import com.zalrelix.eim.service.xmpp.chat.extension.provider.ElementReader;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.util.position.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * User search (jabber:iq:search): the fields a search service asks for, the values searched, or
 * the users found, each as its fields and values.
 */
public class UserSearch extends IQ {
	public static final String NAMESPACE = "jabber:iq:search";

	private String instructions = null;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public void setField(String name, String value) {
		fields.put(name, value);
	}

	/**
	 * @return the users found: each a map of field to value, with the JID under "jid"
	 */
	public List<Map<String, String>> getResults() {
		return Collections.unmodifiableList(results);
	}

	public void addResult(Map<String, String> result) {
		results.add(result);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"").append(NAMESPACE).append("\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			String value = field.getValue();
			buf.append('<').append(field.getKey()).append('>').append(value == null ? "" : escape(value))
				.append("</").append(field.getKey()).append('>');
		}
		return buf.append("</query>").toString();
	}

	/**
	 * Reads the query of a search iq: the fields asked for and the items found.
	 */
	public static class SearchProvider implements IQProvider {

		public IQ parse(XmlParser parser) throws Exception {
			UserSearch search = new UserSearch();
			for (Element e : ElementReader.children(ElementReader.read(parser))) {
				String name = e.getNodeName();
				if ("instructions".equals(name)) {
					search.setInstructions(e.getTextContent());
				} else if ("item".equals(name)) {
					Map<String, String> result = new LinkedHashMap<String, String>();
					result.put("jid", e.getAttribute("jid"));
					for (Element value : ElementReader.children(e)) {
						result.put(value.getNodeName(), value.getTextContent());
					}
					search.addResult(result);
				} else if (!"x".equals(name)) {
					search.setField(name, e.getTextContent());
				}
			}
			return search;
		}
	}
}
