package qnext.client.live;

import javax.swing.JComponent;

/**
 * The banner a zone shows beside its content (placed by ZoneWrapper).
 */
public interface ZoneBanner {
	JComponent getComponent();
}
