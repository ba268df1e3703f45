package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.Properties;

/**
 * Told when a set of properties changes.
 */
public interface PropertyListener {
	public void onChanged(Properties properties);
}
