package qnext.services.calls;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;

/**
 * Static pass-throughs to a zone's panel. Each runs on the caller's thread.
 */
public final class Calls {

	// return the component the zone shows in the zone window.

	public static JComponent getZonePanel (LiveZonePanel zone) {
		return zone.getZonePanel();
	}
}
