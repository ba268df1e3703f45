package qnext.external.services.common.data.test.nodeview;

import javax.swing.JPanel;

import qnext.services.api.SkinAPI;

/**
 * Shows the content of one kind of node in a panel of a test view; viewers are registered by
 * node class with the NodeViewRegistry.
 */
public interface NodeViewer {
	/**
	 * Adds the components that show content (a node of the registered class) to hostPanel.
	 */
	public void view(SkinAPI api, Object content, JPanel hostPanel);
}
