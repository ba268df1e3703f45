/*
 * Wraps one zone's component in an opaque label with a BorderLayout: the content goes in the
 * center, an optional header to the north and a banner to the west.
 */
package qnext.client.live;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ZoneWrapper extends JLabel {
	private ZoneHeader header;
	private ZoneBanner banner;
	private JComponent comp;
	public ZoneWrapper() {
		super();
		// A JLabel is transparent by default, so without this its background would not be painted.
		setOpaque(true);
		setLayout(new BorderLayout());
	}
	public JComponent getComponent() {
		return comp;
	}
	public void setComponent(JComponent comp) {
		this.comp = comp;
		add(comp, BorderLayout.CENTER);
	}
	public ZoneHeader getZoneHeader() {
		return header;
	}
	public void setZoneHeader(ZoneHeader h) {
		header = h;
		add(h.getComponent(), BorderLayout.NORTH);
	}
	public ZoneBanner getZoneBanner() {
		return banner;
	}
	public void setZoneBanner(ZoneBanner b) {
		banner = b;
		add(b.getComponent(), BorderLayout.WEST);
	}
}
