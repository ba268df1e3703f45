package qnext.external.services.common.data.test.registry;

import java.util.HashMap;
import java.util.Map;

import qnext.external.services.common.data.test.nodeview.NodeViewer;

/**
 * The viewers of the node classes, one per class; a viewer registers itself when its class is
 * initialized.
 */
public class NodeViewRegistry {
	private static final NodeViewRegistry instance = new NodeViewRegistry();

	private final Map viewers = new HashMap();

	public static NodeViewRegistry getInstance() {
		return instance;
	}

	/**
	 * Makes viewer the viewer of the nodes of nodeClass, replacing any earlier one.
	 */
	public synchronized void register(Class nodeClass, NodeViewer viewer) {
		viewers.put(nodeClass, viewer);
	}
}
