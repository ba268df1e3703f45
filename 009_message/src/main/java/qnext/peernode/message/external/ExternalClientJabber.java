/*
 * Adapts an external account for an XMPP-style protocol, adding a configuration writer and
 * sender-address handling to the shared status mapping. writeBaseConfiguration lets the superclass
 * write the common fields first, then appends server, port, security flags, the XMPP flag and
 * resource as XML elements. getSender cuts a sender address at its first slash. Status codes
 * become skin strings, icons and menu items through the same lazy static icon cache the other
 * external clients use. setGlobalState folds the five global states into away or busy.
 */
package qnext.peernode.message.external;

import com.zalrelix.sax.Utility;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

import qnext.peernode.message.ConfigParams;

public final class ExternalClientJabber extends ExternalClient
{
/**
 * Static icon caches shared by every instance and filled from the skin on first request.
 */
static private ImageIcon online = null, offline = null, connecting = null, away = null,
                 invisible = null, busy = null;

static private ImageIcon stateOnline = null, stateOffline = null, stateAway = null,
                 stateBusy = null, stateInvisible = null, stateNA = null;

/**
 * Public connection constants; the configuration writer below reads the description's own fields
 * instead.
 */
public static final String SERVER = "jabber.org";
public static final int PORT = 5222;
public static final boolean USE_SECURE = false, REQUIRE_SECURE = false, USE_XMPP = true;

protected ExternalClientJabber
(
	ExternalClientManager parent,
	ProtocolDescription description,
	boolean encoded
)
{
super(parent, description, encoded);
}

/**
 * <h2>Purpose</h2>
 * This method utilizes the <code>ConfigParams</code> class to write out the
 * Jabber-specific portions of the configuration string.
 * @param buffer the mechanism to actually hold the data.
 * @param description the description to extract the data from.
 * @see qnext.peernode.message.ConfigParams
 */
static protected void writeJabberConfiguration
(
	StringBuffer buffer,
	ProtocolDescription description
)
{
// Elements are written in the order server, port, useSecure, requireSecure, useXMPP, resource,
// which is not the order of their token indices (18, 19, 21, 22, 20, 24). Only server and resource
// pass through xmlEncode; the other four values are concatenated as they are.
buffer.append("<" + ConfigParams.tokenNames[18] +
                ">" + Utility.xmlEncode(description.server) + "</" +
				ConfigParams.tokenNames[18] + ">");

buffer.append("<" + ConfigParams.tokenNames[19] +
				">" + description.port + "</" +
				ConfigParams.tokenNames[19] + ">");

buffer.append("<" + ConfigParams.tokenNames[21] +
				">" + description.useSecure + "</" +
				ConfigParams.tokenNames[21] + ">");

buffer.append("<" + ConfigParams.tokenNames[22] +
				">" + description.requireSecure + "</" +
				ConfigParams.tokenNames[22] + ">");

buffer.append("<" + ConfigParams.tokenNames[20] +
				">" + description.useXMPP + "</" +
				ConfigParams.tokenNames[20] + ">");

buffer.append("<" + ConfigParams.tokenNames[24] +
				">" + Utility.xmlEncode(description.resource) + "</" +
				ConfigParams.tokenNames[24] + ">");

}

@Override
protected void writeBaseConfiguration(StringBuffer buffer)
{
	// The superclass writes first, so the protocol-specific elements follow the common ones in the
	// same buffer.
	super.writeBaseConfiguration(buffer);
	ExternalClientJabber.writeJabberConfiguration(buffer, this.getDescription());
}

@Override
protected String getSender(String base)
{
	// Only the first slash counts: "a@b/c/d" gives "a@b", input with no slash comes back
	// unchanged, and a leading slash gives an empty string.
	int index = base.indexOf('/');

	if(index >= 0)
	return base.substring(0, index);
	return base;
}

/**
 * 0 gives the online icon, 2 the connecting icon, and any other value the offline icon.
 */
protected static ImageIcon getServerIcon(int isOnline)
{
	switch(isOnline)
	{
	case 0 :
	if(online == null)
	online = Skin.findImage("Protocol.Jabber.Account.Online");
	return online;

	case 2 :
	if(connecting == null)
	connecting = Skin.findImage("Protocol.Jabber.Account.Connecting");
	return connecting;

	default :
	if(offline == null)
	offline = Skin.findImage("Protocol.Jabber.Account.Offline");
	return offline;
	}
}

@Override
public int getProtocol()
{
	return 50;
}

static public String getClientProtocolName()
{
	return("Jabber");
}

@Override
protected String getServerStateString()
{
	// The connecting text comes first, then offline when isOnline is false; only then is the
	// status code read.
	if(this.getConnectHandler().isConnected() == 2)
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");

	if(client.isOnline() == false)
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
	
	int state = client.getStatus();
	switch(state)
	{
	case 0 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

	case 2 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");

	// Here 14 is busy and 3 is idle. Status 16 has no case, so it shows the online server text
	// even though getUserStateString and getStateIcon name it NA.
	case 14 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");

	case 3 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.idle");

	case 15 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");

	default :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
	}
}

@Override
protected String getUserStateString(int state)
{
	switch(state)
	{
	case 0 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");

	case 2 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Away");

	case 3 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Idle");

	case 14 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Busy");

	case 15 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Invisible");

	case 16 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.NA");

	default :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.jabber.state.Online");
	}
}

@Override
protected void attachStateMenu(InstanceMenu menu)
{
	this.constructStateMenuItem("Menu.Jabber.State.Online",
							"???",
							menu, 1001);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.Jabber.State.Away",
							"???",
							menu, 1002);
	// Busy uses ID 1014, matching status 14 rather than the 7 that the ICQ menu uses.
	this.constructStateMenuItem("Menu.Jabber.State.Busy",
							"???",
							menu, 1014);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.Jabber.State.Invisible",
							"???",
							menu, 1015);
}

@Override
protected ImageIcon getServerStateIcon()
{
	// The connecting state and then the online flag are checked before the status, so an
	// offline account always gets the offline icon.
	if(this.getConnectHandler().isConnected() == 2)
	return super.getServerStateIcon();
	else if(client.isOnline() == false)
	return getServerIcon(1);
	else
	switch(client.getStatus())
	{
	case 0 :
	return getServerIcon(1);

	// Idle (3) shares the away account icon.
	case 2 :
	case 3 :
	if(away == null)
	away = Skin.findImage("Protocol.Jabber.Account.Away");
	return away;

	case 14 :
	if(busy == null)
	busy = Skin.findImage("Protocol.Jabber.Account.Busy");
	return busy;

	case 15 :
	if(invisible == null)
	invisible = Skin.findImage("Protocol.Jabber.Account.Invisible");
	return invisible;

	default :
	return getServerIcon(0);
	}
}

@Override
protected ImageIcon getStateIcon(int state)
{
	switch(state)
	{
	case 0 :
	if(stateOffline == null)
	stateOffline = Skin.findImage("Protocol.Jabber.State.Offline");
	return stateOffline;

	case 2 :
	case 3 :
	if(stateAway == null)
	stateAway = Skin.findImage("Protocol.Jabber.State.Away");
	return stateAway;

	case 14 :
	if(stateBusy == null)
	stateBusy = Skin.findImage("Protocol.Jabber.State.Busy");
	return stateBusy;

	case 15 :
	if(stateInvisible == null)
	stateInvisible = Skin.findImage("Protocol.Jabber.State.Invisible");
	return stateInvisible;

	// Only the contact-state path has an NA icon; the account icon for 16 falls through to online.
	case 16 :
	if(stateNA == null)
	stateNA = Skin.findImage("Protocol.Jabber.State.NA");
	return stateNA;

	default :
	if(stateOnline == null)
	stateOnline = Skin.findImage("Protocol.Jabber.State.Online");
	return stateOnline;
	}
}

@Override
public void setGlobalState(int newState, String stateMsg)
{
	// maps the global state onto the Jabber state codes
	switch(newState)
	{
	// Global 0 requests code 1, which shows as online through the default cases.
	case 0 :
	setState(1, stateMsg);
        break;

	// Global 1, 2 and 5 become away (2), and 3 and 4 become busy (14). The NA state that the ICQ
	// client keeps for global 2 is therefore lost here.
	case 1 :
	case 2 :
	case 5 :
	setState(2, stateMsg);
        break;

	case 3 :
	case 4 :
	setState(14, stateMsg);
        break;

	// Any other global value sends nothing.
	default :
	break;
	}
}

/**
 * <h2>Purpose</h2>
 * Hook for converting incoming messages; currently returns the message unchanged.
 * @param message the incoming message.
 * @return the incoming message.
 */
@Override
protected String preprocessIncomingMessage(String message)
{
	// for the moment, we will do nothing here.
	return message;
}

/**
 * <h2>Purpose</h2>
 * Hook for converting outgoing messages; currently returns the message unchanged.
 * @param message the outgoing message.
 * @return the outgoing message.
 */
@Override
protected String preprocessOutgoingMessage(String message)
{
	// for the moment, we will do nothing here.
	return message;
}

}
