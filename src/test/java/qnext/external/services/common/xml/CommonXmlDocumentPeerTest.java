package qnext.external.services.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.junit.Test;

import qnext.external.services.lib.xml.dom.serial.XmlPersistable;
import qnext.services.DefaultConfiguration;

/**
 * A configuration service keeps its settings as XML in its peer (as BaseConfigService does):
 * saved through one binding, they come back through a new binding on the same peer.
 */
public class CommonXmlDocumentPeerTest {

	/** A configuration peer keeping the strings PeerBinding stores, as BaseConfigService does. */
	public static class ConfigPeer extends DefaultConfiguration implements PeerProperties {
		String value, name, tag;
		final Map properties = new HashMap();
		public void setValue(String value) { this.value = value; }
		public String getValue() { return value; }
		public void setServerData(String name) { this.name = name; }
		public String getServerData() { return name; }
		public void rejectSet(String tag) { this.tag = tag; }
		public String rejectGet() { return tag; }
		public void setInstanceData(String key, Object v, boolean persistent) { properties.put(key, v); }
		public Object getInstanceData(String key) { return properties.get(key); }
	}

	public static class Setting implements XmlPersistable {
		String size = "";
		public void writeTo(Element element) { element.setAttribute("size", size); }
		public void readFrom(Element element) { size = element.getAttribute("size"); }
	}

	@Test
	public void savedSettingsLoadBackThroughANewBinding() {
		ConfigPeer peer = new ConfigPeer();
		ConfigParams configFormat = new ConfigParams(Setting.class, "Config");
		ConfigParams serviceFormat = new ConfigParams(Setting.class, "Service");

		XmlDocumentPeer binding = new XmlDocumentPeer(peer, configFormat, serviceFormat);
		Setting config = new Setting();
		config.size = "Small";
		Setting service = new Setting();
		service.size = "800x600";
		binding.setConfigValue(config);
		binding.setServiceValue(service);
		binding.save();
		assertTrue(peer.getValue().contains("Config"));

		XmlDocumentPeer reloaded = new XmlDocumentPeer(peer, configFormat, serviceFormat);
		reloaded.load();
		assertEquals("Small", ((Setting) reloaded.getConfigValue()).size);
		assertEquals("800x600", ((Setting) reloaded.getServiceValue()).size);

		// stored under another root tag, the XML is not taken for this format
		XmlDocumentPeer other = new XmlDocumentPeer(peer, new ConfigParams(Setting.class, "Album"), null);
		other.load();
		assertNull(other.getConfigValue());
	}
}
