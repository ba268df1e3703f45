package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

/**
 * External MySpace client instance.
 * 
 */
public final class ExternalClientMyspace extends ExternalClient {
	/**
	 * Cached account and state icons
	 */
	private static ImageIcon online= null;
	private static ImageIcon offline= null;
	private static ImageIcon connecting= null;
	private static ImageIcon away= null;
	private static ImageIcon invisible= null;

	/**
	 * State icons are separate from the account icons above. All are static, so they are shared by
	 * every MySpace client, and each one is loaded on first use.
	 */
	private static ImageIcon stateOnline= null;
	private static ImageIcon stateOffline= null;
	private static ImageIcon stateAway= null;
	private static ImageIcon stateInvisible= null;

	/**
	 * Instance constructor.
	 * 
	 * @param parent
	 *            External Client Manager parent
	 * @param description
	 *            Description of this client
	 * @param encoded
	 *            True if encoded password is to be expected
	 */
	protected ExternalClientMyspace(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
		super(parent, description, encoded);
	}

	/**
	 * Obtain the server specific icon (non-state related) for MySpace, based on
	 * connection state. Shared.
	 * 
	 * @param isOnline
	 *            Connection state of the client
	 * @return Image icon representing the state
	 */
	protected static ImageIcon getServerIcon(int isOnline) {
		// 0 is online, 2 is connecting, and any other value, such as the 1 passed by
		// getServerStateIcon, gets the offline icon.
		ImageIcon temp= null;

		switch (isOnline) {
		case 0:
			if (online == null)
				online= Skin.findImage("Protocol.Myspace.Account.Online");
			temp= online;
			break;

		case 2:
			if (connecting == null)
				connecting= Skin.findImage("Protocol.Myspace.Account.Connecting");
			temp= connecting;
			break;

		default:
			if (offline == null)
				offline= Skin.findImage("Protocol.Myspace.Account.Offline");
			temp= offline;
			break;
		}

		return temp;
	}

	/**
	 * Obtain protocol ID for this protocol handler.
	 * 
	 * @return Protocol ID
	 */
	@Override
	public int getProtocol() {
		// Friends of this client key their local options with this value through
		// ExternalFriend.getProtocol.
		return 70;
	}

	/**
	 * Return protocol text name for node information viewer.
	 * 
	 * @return String containing protocol name
	 */
	public static String getClientProtocolName() {
		return "Myspace";
	}

	/**
	 * Obtain localized string for the state of our connection to the server.
	 */
	@Override
	protected String getServerStateString() {
		// Connecting is checked first, so it wins over any online status.
		if (getConnectHandler().isConnected() == 2)
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");

		// Short-circuit status test for offline user
		if (!client.isOnline())
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

		// Status 0 reads as offline even when the client is online. Unlisted statuses read as
		// online.
		switch (client.getStatus()) {
		case 0:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
		case 2:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");
		case 3:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");
		case 15:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");
		default:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
		}
	}

	/**
	 * Obtain text string for local status.
	 * 
	 * @return Status text
	 * @param state
	 *            User state to convert
	 */
	@Override
	protected String getUserStateString(int state) {
		// Only offline uses the generic key; the other states use MySpace-specific keys.
		switch (state) {
		case 0:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");
		case 2:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Away");
		case 3:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Idle");
		case 15:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Invisible");
		default:
			return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.myspace.state.Online");
		}
	}

	/**
	 * Attach IM protocol specific states to current menu.
	 * 
	 * @param menu
	 *            Menu to attach IM protocol specific items
	 */
	@Override
	protected void attachStateMenu(InstanceMenu menu) {
		// A separator goes between items, none after the last.
		constructStateMenuItem("Menu.Myspace.State.Online", "???", menu, 1001);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);

		constructStateMenuItem("Menu.Myspace.State.Away", "???", menu, 1002);
		parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);

		constructStateMenuItem("Menu.Myspace.State.Invisible", "???", menu, 1015);
	}

	/**
	 * Obtain image icon associated with the account state (connected, connecting
	 * and disconnected) under the account for MySpace. Use "Protocol.Myspace.Account.*"
	 * icons exclusively.
	 * 
	 * @return Node state image icon
	 */
	@Override
	protected ImageIcon getServerStateIcon() {
		// Currently connecting, return normal icon
		if (getConnectHandler().isConnected() == 2)
			return super.getServerStateIcon();

		// If client is not on-line, visibly reflect that
		if (!client.isOnline())
			return getServerIcon(1);

		// Otherwise pick icon by local state
		switch (client.getStatus()) {
		// Status 0 shows the offline icon even though the client is connected.
		case 0:
			return getServerIcon(1);

		case 2:
		// Idle (3) shares the away icon.
		case 3:
			if (away == null)
				away= Skin.findImage("Protocol.Myspace.Account.Away");
			return away;

		case 15:
			if (invisible == null)
				invisible= Skin.findImage("Protocol.Myspace.Account.Invisible");
			return invisible;

		default:
			return getServerIcon(0);
		}
	}

	/**
	 * Obtain icon image for "state" of the client. This is not the same as the
	 * icon shown for the account in the tree view. Use "Protocol.Myspace.State.*"
	 * icons exclusively.
	 * 
	 * @param state
	 *            State of client
	 */
	@Override
	protected ImageIcon getStateIcon(int state) {
		// Unlisted states fall through to the online icon below.
		switch (state) {
		case 0:
			if (stateOffline == null)
				stateOffline= Skin.findImage("Protocol.Myspace.State.Offline");
			return stateOffline;

		case 3:
		case 2:
			if (stateAway == null)
				stateAway= Skin.findImage("Protocol.Myspace.State.Away");
			return stateAway;

		case 15:
			if (stateInvisible == null)
				stateInvisible= Skin.findImage("Protocol.Myspace.State.Invisible");
			return stateInvisible;
		}

		// Catch all other states as ONLINE
		if (stateOnline == null)
			stateOnline= Skin.findImage("Protocol.Myspace.State.Online");
		return stateOnline;
	}

	/**
	 * Method called to indicate the user has changed their state. Maps the
	 * global state to a MySpace state, keeping the custom message.
	 * 
	 * @param state
	 *            New state to switch to
	 * @param customMessage
	 *            Custom message (away for instance)
	 */
	@Override
	public void setGlobalState(int state, String customMessage) {
		// Global 0 maps to MySpace state 1, and globals 1 to 5 map to 2. Any other value is
		// ignored, leaving the current state unchanged.
		switch (state) {
		case 0:
			setState(1, customMessage);
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			setState(2, customMessage);
			break;

		default:
			break;
		}
	}

	/**
	 * Test to see if incoming messages will be processed for rich text.
	 * 
	 * @return False, MySpace messages are not processed for rich text
	 */
	@Override
	public boolean hasRichText() {
		return false;
	}
}
