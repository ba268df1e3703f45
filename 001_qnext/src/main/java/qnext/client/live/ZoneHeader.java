package qnext.client.live;

import javax.swing.JComponent;

/**
 * The header a zone shows above its content (placed by ZoneWrapper).
 */
public interface ZoneHeader {
	JComponent getComponent();
}
