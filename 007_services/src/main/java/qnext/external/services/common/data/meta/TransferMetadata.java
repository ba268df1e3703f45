package qnext.external.services.common.data.meta;

import java.util.Map;

/**
 * What is known of an item to be transferred: the properties its request carries, such as the
 * size wanted ("Size" = "Small").
 */
public class TransferMetadata {
	private final Map properties;

	public TransferMetadata(Map properties) {
		this.properties = properties;
	}

	/** The properties; null when the request carried none. */
	public Map getProperties() {
		return properties;
	}
}
