/*
 * Adapts one external messaging account to the shared client framework by turning the protocol's
 * integer status codes into skin string-table text, account and contact icons, and a state menu.
 * It also turns outgoing state requests back into status codes. The connect handler and the
 * client's online flag are checked before the status code, so a status is only read for a
 * connected account. Icons live in static fields shared by every instance; each is fetched from
 * the skin on first use and then reused. setGlobalState is the reverse path: it turns an
 * application-wide state number into a protocol code passed to setState.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientICQ extends ExternalClient
{
/**
 * Account icons for the server status display, loaded lazily by getServerIcon or
 * getServerStateIcon. If the skin returns null, the field stays null and the lookup repeats on the
 * next call.
 */
static private ImageIcon connecting = null, online = null, offline = null, away = null,
                busy = null, dnd = null, na = null, invisible = null, occupied = null;

/**
 * Per-contact state icons for getStateIcon, cached the same way.
 */
static private ImageIcon stateOnline = null, stateOffline = null, stateAway = null,
                stateBusy = null, stateDND = null, stateNA = null, stateInvisible = null,
                stateOccupied = null;

protected ExternalClientICQ
(
	ExternalClientManager parent,
	ProtocolDescription description,
	boolean encoded
)
{
super(parent, description, encoded);
}

@Override
protected String getServerStateString()
{
	// A connect-handler result of 2 takes priority over every status code, so the connecting text
	// shows whatever getStatus would return.
	if(this.getConnectHandler().isConnected() == 2)
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.connecting");

	if(client.isOnline() == false)
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");
	
	int state = client.getStatus();
	// ICQ status codes handled here are 0 offline, 2 away, 7 busy, 14 DND, 15 invisible, 16 NA
	// and 17 occupied. Any other code reads as online.
	switch(state)
	{
	// Status 0 gives the offline text even though isOnline was true.
	case 0 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.offline");

	case 2 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.away");

	case 7 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.busy");

	case 14 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.dnd");

	case 15 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.invisible");

	case 16 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.na");

	case 17 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.occupied");

	default :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.online");
	}
}

@Override
protected String getUserStateString(int state)
{
	switch(state)
	{
	// Offline reads the shared protocol.state key, while every other case reads a key specific to
	// this protocol.
	case 0 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.state.Offline");

	case 2 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Away");

	case 7 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Busy");

	case 14 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.DND");

	case 15 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Invisible");

	case 16 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.NA");

	case 17 :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.Occupied");

	// Unlisted codes fall through to the online text, including 1, which setGlobalState(0)
	// requests and no case here names.
	default :
		return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.icq.state.user.Online");
	}
}

@Override
protected ImageIcon getServerStateIcon()
{
	// The connecting case defers to the superclass icon rather than to getServerIcon(2).
	if(this.getConnectHandler().isConnected() == 2)
	return super.getServerStateIcon();
	if(client.isOnline() == false)
	return getServerIcon(1);
	else
	switch(client.getStatus())
	{
	// Status 0 and a false isOnline share the offline account icon through getServerIcon(1).
	case 0 :
	return getServerIcon(1);

	case 2 :
	if(away == null)
	away = Skin.findImage("Protocol.ICQ.Account.Away");
	return away;

	case 7 :
	if(busy == null)
	busy = Skin.findImage("Protocol.ICQ.Account.Busy");
	return busy;

	case 14 :
	if(dnd == null)
	dnd = Skin.findImage("Protocol.ICQ.Account.DND");
	return dnd;

	case 15 :
	if(invisible == null)
	invisible = Skin.findImage("Protocol.ICQ.Account.Invisible");
	return invisible;

	case 16 :
	if(na == null)
	na = Skin.findImage("Protocol.ICQ.Account.NA");
	return na;

	case 17 :
	if(occupied == null)
	occupied = Skin.findImage("Protocol.ICQ.Account.Occupied");
	return occupied;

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
	stateOffline = Skin.findImage("Protocol.ICQ.State.Offline");
	return stateOffline;

	case 2 :
	if(stateAway == null)
	stateAway = Skin.findImage("Protocol.ICQ.State.Away");
	return stateAway;

	case 7 :
	if(stateBusy == null)
	stateBusy = Skin.findImage("Protocol.ICQ.State.Busy");
	return stateBusy;

	case 14 :
	if(stateDND == null)
	stateDND = Skin.findImage("Protocol.ICQ.State.DND");
	return stateDND;

	case 15 :
	if(stateInvisible == null)
	stateInvisible = Skin.findImage("Protocol.ICQ.State.Invisible");
	return stateInvisible;

	case 16 :
	if(stateNA == null)
	stateNA = Skin.findImage("Protocol.ICQ.State.NA");
	return stateNA;

	case 17 :
	if(stateOccupied == null)
	stateOccupied = Skin.findImage("Protocol.ICQ.State.Occupied");
	return stateOccupied;

	default :
	if(stateOnline == null)
	stateOnline = Skin.findImage("Protocol.ICQ.State.Online");
	return stateOnline;
	}
}

@Override
protected void attachStateMenu(InstanceMenu menu)
{
	// Each menu ID is 1000 plus the status code its label names: Busy 1007 matches status 7, and
	// DND 1014 matches 14. The separators set Online and Invisible apart from the five absence
	// states.
	this.constructStateMenuItem("Menu.ICQ.State.Online",
                "???",
                menu, 1001);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.ICQ.State.Away",
                "???",
                menu, 1002);
	this.constructStateMenuItem("Menu.ICQ.State.Busy",
                "???",
                menu, 1007);
	this.constructStateMenuItem("Menu.ICQ.State.NA",
                "???",
                menu, 1016);
	this.constructStateMenuItem("Menu.ICQ.State.Occupied",
                "???",
                menu, 1017);
	this.constructStateMenuItem("Menu.ICQ.State.DND",
                "???",
                menu, 1014);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.ICQ.State.Invisible",
                "???",
                menu, 1015);
}

/**
 * Argument 0 selects the online icon and 2 the connecting icon; any other value, such as the 1
 * passed for offline, selects the offline icon.
 */
protected static ImageIcon getServerIcon(int isOnline)
{
	switch(isOnline)
	{
	case 0 :
	if(online == null)
	online = Skin.findImage("Protocol.ICQ.Account.Online");
	return online;

	case 2 :
	if(connecting == null)
	connecting = Skin.findImage("Protocol.ICQ.Account.Connecting");
	return connecting;

	default :
	if(offline == null)
	offline = Skin.findImage("Protocol.ICQ.Account.Offline");
	return offline;
	}
}

@Override
public int getProtocol()
{
	// Fixed per-class protocol number; each external client class in this package returns its own
	// value.
	return 20;
}

static public String getClientProtocolName()
{
	return("ICQ");
}

@Override
public void setGlobalState(int newState, String stateMsg)
{
	// maps the global state onto the ICQ state codes
	switch(newState)
	{
	// Global 0 maps to code 1, which the display methods show as online through their default
	// cases.
	case 0 :
	setState(1, stateMsg);
        break;

	// Global 1 and 5 both become away (2); global 2 becomes NA (16), 3 becomes DND (14) and 4
	// becomes busy (7), matching the codes in getServerStateString.
	case 1 :
	case 5 :
	setState(2, stateMsg);
        break;

	case 2 :
	setState(16, stateMsg);
        break;

	case 3 :
	setState(14, stateMsg);
        break;

	case 4 :
	setState(7, stateMsg);
        break;

	// Other global values leave the state alone because setState is never called.
	default :
	break;
	}
}

}
