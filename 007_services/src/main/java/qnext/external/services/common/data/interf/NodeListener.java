package qnext.external.services.common.data.interf;

import qnext.external.services.common.data.node.DataRecord;

/**
 * Told when a node of a node cache is created, changed or collected.
 */
public interface NodeListener {
	public void onNodeChanged(DataRecord record);
}
