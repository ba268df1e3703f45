package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.Properties;

/**
 * A node that keeps its properties (name, size, ...) in a Properties table.
 */
public interface PropertyHolder {
	public Properties getProperty();
}
