package qnext.external.services.common.data.descriptor;

import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.node.DataRecord;

/**
 * Describes a child of a node: its record, its properties, its index and a value that goes with
 * it (such as a count).
 */
public class ChildDescriptor {
	private final Properties properties;
	private final DataRecord data;
	private final int index;
	private final int value;

	public ChildDescriptor(Properties properties, DataRecord data, int index, int value) {
		this.properties = properties;
		this.data = data;
		this.index = index;
		this.value = value;
	}

	public Properties getProperties() {
		return properties;
	}

	public DataRecord getData() {
		return data;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}

	/**
	 * A copy of the child's record, for a child list.
	 */
	public DataRecord createRecord() {
		return new DataRecord(data);
	}
}
