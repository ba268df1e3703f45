/*
 * Supplies the MSN-specific parts of an external IM account: its protocol code, its status menu,
 * and the mapping from numeric status values to skin strings and icons. Text and icons for the
 * account come from the connect handler's state first, then from the client's online flag and
 * status. Text and icons for a contact come straight from a state number. Icons are looked up by
 * skin key on first use and kept in static fields, so every MSN account shares one copy of each.
 * Message line endings are converted at the boundary: LF inside, CRLF outgoing.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientMSN extends ExternalClient {

	/**
	 * The returned name is one of the strings nameToProtocol matches, ignoring case, and it gives
	 * code 30, the same value getProtocol returns.
	 */
	static public String getClientProtocolName() { return "MSN"; }

	/******************************* Icons Object */

	private static ImageIcon online			= null;
	/**
	 * This field and the other account-level icons here are filled on first use by getServerIcon
	 * and getServerStateIcon, and null means not loaded yet; being static, they are shared by all
	 * MSN accounts.
	 */
	private static ImageIcon offline		= null;
	private static ImageIcon connecting		= null;
	private static ImageIcon busy			= null;
	private static ImageIcon brb			= null;
	private static ImageIcon away			= null;
	private static ImageIcon onphone		= null;
	private static ImageIcon atlunch		= null;
	private static ImageIcon invisible		= null;

	/**
	 * These per-contact state icons are loaded on first use by getStateIcon in the same way.
	 */
	private static ImageIcon stateOnline	= null;
	private static ImageIcon stateOffline	= null;
	private static ImageIcon stateBusy		= null;
	private static ImageIcon stateBRB		= null;
	private static ImageIcon stateAway		= null;
	private static ImageIcon stateOnPhone	= null;
	private static ImageIcon stateAtLunch	= null;
	private static ImageIcon stateInvisible	= null;

	/******************************** Constructor Object */

	protected ExternalClientMSN(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
		super(parent, description, encoded);
	}

	/******************************************* Utility Object */

	protected static ImageIcon getServerIcon(int isOnline) {
		// Value 0 gives the online icon and 2 the connecting icon; every other value, including
		// the 1 passed by getServerStateIcon, gives the offline icon.
		switch (isOnline) {
		case 0:
			if (online == null) online = Skin.findImage("Protocol.MSN.Account.Online");
			return online;
		case 2:
			if (connecting == null) connecting = Skin.findImage("Protocol.MSN.Account.Connecting");
			return connecting;
		default:
			if (offline == null) offline = Skin.findImage("Protocol.MSN.Account.Offline");
			return offline;
		}
	}

	/********************************************* Accessor Object */

	public int getProtocol() { return 30; }

	/********************************************* Setup Object */

	protected void attachStateMenu(InstanceMenu menu) {
		// Builds the status menu in display order: online, a separator, five away-type states,
		// another separator, then appear-offline; the last argument is the value handed to
		// constructStateMenuItem for that item.
		constructStateMenuItem("Menu.MSN.State.Online", "???", menu, 1001);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.MSN.State.Busy", "???", menu, 1007);
		constructStateMenuItem("Menu.MSN.State.BRB", "???", menu, 1004);
		constructStateMenuItem("Menu.MSN.State.Away", "???", menu, 1002);
		constructStateMenuItem("Menu.MSN.State.OnPhone", "???", menu, 1005);
		constructStateMenuItem("Menu.MSN.State.AtLunch", "???", menu, 1006);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
		constructStateMenuItem("Menu.MSN.State.AppearOffline", "???", menu, 1015);
	}

	/******************************************** State Object */

	protected String getServerStateString() {
		// The connecting check comes first, so an account still connecting shows as connecting
		// although its client is not yet online; after that an offline client wins over whatever
		// status it last held.
		if (getConnectHandler().isConnected() == 2)	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");
		if (client.isOnline() == false)				return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		// Status values not listed, such as 1 or 3, fall to the online string, so status 3 reads
		// as online here while getUserStateString gives it the Idle entry.
		switch (client.getStatus()) {
		case 0: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		case 2: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
		case 4: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.brb");
		case 5: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.onphone");
		case 6: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.atlunch");
		case 7: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");
		case 15: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		default: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	/**
	 * Maps a contact's state number to an MSN-specific skin string, except 0, which uses the
	 * shared offline entry; unknown values read as online.
	 */
	protected String getUserStateString(int state) {
		switch (state) {
		case 0: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
		case 2: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Away");
		case 3: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Idle");
		case 4: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.BRB");
		case 5: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.OnPhone");
		case 6: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.AtLunch");
		case 7: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Busy");
		case 15: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Invisible");
		default: return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.msn.state.Online");
		}
	}

	protected ImageIcon getServerStateIcon() {
		// Connecting uses the base class icon; offline and status 0 reuse getServerIcon(1), the
		// offline icon, and unlisted statuses use getServerIcon(0), the online icon.
		if (getConnectHandler().isConnected() == 2)	return super.getServerStateIcon();
		if (client.isOnline() == false)				return getServerIcon(1);
		switch (client.getStatus()) {
		case 0: return getServerIcon(1);
		case 2: if (away == null) away = Skin.findImage("Protocol.MSN.Account.Away"); return away;
		case 4: if (brb == null) brb = Skin.findImage("Protocol.MSN.Account.BRB"); return brb;
		case 5: if (onphone == null) onphone = Skin.findImage("Protocol.MSN.Account.OnPhone"); return onphone;
		case 6: if (atlunch == null) atlunch = Skin.findImage("Protocol.MSN.Account.AtLunch"); return atlunch;
		case 7: if (busy == null) busy = Skin.findImage("Protocol.MSN.Account.Busy"); return busy;
		case 15: if (invisible == null) invisible = Skin.findImage("Protocol.MSN.Account.Invisible"); return invisible;
		default: return getServerIcon(0);
		}
	}

	/******************************************* Utility Object */

	protected ImageIcon getStateIcon(int state) {
		// Here 2 and 3 share the away icon, so an idle contact is drawn as away while its text
		// from getUserStateString says idle; any value not listed gets the online icon.
		switch (state) {
		case 0: if (stateOffline == null) stateOffline = Skin.findImage("Protocol.MSN.State.Offline"); return stateOffline;
		case 2: case 3: if (stateAway == null) stateAway = Skin.findImage("Protocol.MSN.State.Away"); return stateAway;
		case 4: if (stateBRB == null) stateBRB = Skin.findImage("Protocol.MSN.State.BRB"); return stateBRB;
		case 5: if (stateOnPhone == null) stateOnPhone = Skin.findImage("Protocol.MSN.State.OnPhone"); return stateOnPhone;
		case 6: if (stateAtLunch == null) stateAtLunch = Skin.findImage("Protocol.MSN.State.AtLunch"); return stateAtLunch;
		case 7: if (stateBusy == null) stateBusy = Skin.findImage("Protocol.MSN.State.Busy"); return stateBusy;
		case 15: if (stateInvisible == null) stateInvisible = Skin.findImage("Protocol.MSN.State.Invisible"); return stateInvisible;
		default: if (stateOnline == null) stateOnline = Skin.findImage("Protocol.MSN.State.Online"); return stateOnline;
		}
	}

	/******************************************** State Object */

	public void setGlobalState(int state, String msg) {
		// Translates a global state into the value passed to setState: 0 becomes 1; 1, 2 and 5
		// become 2; 3 and 4 become 7. Any other value matches no case and leaves the state
		// unchanged.
		switch (state) {
		case 0: setState(1, msg); break;
		case 1: case 2: case 5: setState(2, msg); break;
		case 3: case 4: setState(7, msg); break;
		}
	}

	/********************************************* Message Object */

	public boolean hasUniformRichText() { return true; }

	/**
	 * Turns incoming CRLF breaks into LF, so "a\r\nb" becomes "a\nb"; the outgoing method below
	 * does the reverse before sending.
	 */
	protected String preprocessIncomingMessage(String msg) { return com.zalrelix.utility.Toolbox.replaceAll(msg, "\r\n", "\n"); }

	protected String preprocessOutgoingMessage(String msg) { return com.zalrelix.utility.Toolbox.replaceAll(msg, "\n", "\r\n"); }
}
