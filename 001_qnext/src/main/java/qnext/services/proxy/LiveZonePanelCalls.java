package qnext.services.proxy;

import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;
import qnext.client.zone.ZoneLinks;
import qnext.services.api.LiveExtensionAPI;

/**
 * Static pass-throughs to a LiveZonePanel. Each runs on the caller's thread with no timeout or
 * thread check.
 */
public final class LiveZonePanelCalls {

	// initialize the panel.

	public static void initializePanel (LiveZonePanel panel, boolean joining,
					     Hashtable initializationProperties) {
		panel.initialize(joining, initializationProperties);
	}

	// close panel.

	public static void closePanel (LiveZonePanel panel) {
		panel.close();
	}

	// get voice chat.

	public static boolean getVoiceChat (LiveZonePanel panel) {
		return panel.getVoiceChat();
	}

	// get search enabled.

	public static boolean getSearchEnabled (LiveZonePanel panel) {
		return panel.getSearchEnabled();
	}

	// panel to string.

	public static String panelToString (LiveZonePanel panel) {
		return panel.toString();
	}

	// get panel name.

	public static String getPanelName (LiveZonePanel panel) {
		return panel.getName();
	}

	// get panel title.

	public static String getPanelTitle (LiveZonePanel panel) {
		return panel.getTitle();
	}

	// get panel identification.

	public static String getPanelIdentification (LiveZonePanel panel) {
		return panel.getIdentification();
	}

	// get panel version.

	public static String getPanelVersion (LiveZonePanel panel) {
		return panel.getVersion();
	}

	// set panel API.

	public static void setPanelAPI (LiveZonePanel panel, LiveExtensionAPI api) {
		panel.setAPI(api);
	}

	// get panel URL.

	public static String getPanelURL (LiveZonePanel panel) {
		return panel.getURL();
	}

	// set search criteria.

	public static void setSearchCriteria (LiveZonePanel panel, Hashtable h, boolean defined) {

		// Only panels that also implement ZoneLinks receive the defined flag. Other panels get
		// just the criteria.
		if (panel instanceof ZoneLinks)
			((ZoneLinks)panel).applySearchCriteria(h, defined);
		else
			panel.setNewSearchCriteria(h);
	}

	// send activate message.

	public static void sendActivateMessage (LiveZonePanel panel, boolean activate) {
		panel.sendActivateMessage(activate);
	}

	// get zone panel.

	public static JComponent getZonePanel (LiveZonePanel panel) {
		return panel.getZonePanel();
	}

	// create panel menu items.

	public static void createPanelMenu (LiveZonePanel panel, JComponent popup) {
		panel.createMenu(popup);
	}
}
