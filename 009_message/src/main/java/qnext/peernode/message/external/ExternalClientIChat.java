/*
 * Adapts an external account whose protocol has a small status set: offline, away, idle, invisible
 * and online. Status codes become skin strings and icons; idle (3) shares the away icons but keeps
 * its own text. Icons are static, shared by all instances, and loaded from the skin on first
 * request. setGlobalState sends every non-zero global state in its range as the single away code.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import javax.swing.ImageIcon;

public final class ExternalClientIChat extends ExternalClient
{
/**
 * Lazily loaded icons shared across instances; a null skin result is retried on the next call.
 */
static private ImageIcon online = null, offline = null, connecting = null,
	away = null, invisible = null;

static private ImageIcon stateOnline = null, stateOffline = null, stateAway = null,
	stateInvisible = null;

protected ExternalClientIChat
(
	ExternalClientManager parent,
	ProtocolDescription description,
	boolean encoded
)
{
super(parent, description, encoded);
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
	online = Skin.findImage("Protocol.IChat.Account.Online");
	return online;

	case 2 :
	if(connecting == null)
	connecting = Skin.findImage("Protocol.IChat.Account.Connecting");
	return connecting;

	default :
	if(offline == null)
	offline = Skin.findImage("Protocol.IChat.Account.Offline");
	return offline;
	}
}

@Override
public int getProtocol()
{
	return 11;
}

static public String getClientProtocolName()
{
	return("IChat");
}

@Override
protected String getServerStateString()
{
	// A connect-handler result of 2 wins over both the online flag and the status code.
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
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Away");

	case 3 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Idle");

	case 15 :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Invisible");

	default :
	return parent.getAPI().skin.getSkin().findStringTableEntry("protocol.ichat.state.Online");
	}
}

@Override
protected void attachStateMenu(InstanceMenu menu)
{
	// Each ID is 1000 plus its status code (1002 away, 1015 invisible); no menu item requests idle
	// (3).
	this.constructStateMenuItem("Menu.IChat.State.Online",
							"???",
							menu, 1001);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.IChat.State.Away",
							"???",
							menu, 1002);
	parent.getAPI().skin.getSkin().skinMenu.addSeparator(menu);
	this.constructStateMenuItem("Menu.IChat.State.Invisible",
							"???",
							menu, 1015);
}

@Override
protected ImageIcon getServerStateIcon()
{
	if(this.getConnectHandler().isConnected() == 2)
	return super.getServerStateIcon();
	if(client.isOnline() == false)
	return getServerIcon(1);
	else
	switch(client.getStatus())
	{
	case 0 :
	return getServerIcon(1);

	// Idle shares the away icon, so only the text from getServerStateString tells the two apart.
	case 2 :
	case 3 :
	if(away == null)
	away = Skin.findImage("Protocol.IChat.Account.Away");
	return away;

	case 15 :
	if(invisible == null)
	invisible = Skin.findImage("Protocol.IChat.Account.Invisible");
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
	stateOffline = Skin.findImage("Protocol.IChat.State.Offline");
	return stateOffline;

	// Idle and away share one contact icon as well.
	case 2 :
	case 3 :
	if(stateAway == null)
	stateAway = Skin.findImage("Protocol.IChat.State.Away");
	return stateAway;

	case 15 :
	if(stateInvisible == null)
	stateInvisible = Skin.findImage("Protocol.IChat.State.Invisible");
	return stateInvisible;

	default :
	if(stateOnline == null)
	stateOnline = Skin.findImage("Protocol.IChat.State.Online");
	return stateOnline;
	}
}

@Override
public void setGlobalState(int newState, String stateMsg)
{
	// maps the global state onto the iChat state codes
	switch(newState)
	{
	// Global 0 becomes code 1, which the display switches show as online through their default
	// case.
	case 0 :
	setState(1, stateMsg);
    break;

	// Every global state from 1 to 5 collapses into away (2). For example, global 4, which the ICQ
	// client sends as busy, becomes plain away here.
	case 1 :
	case 2 :
	case 3 :
	case 4 :
	case 5 :
	setState(2, stateMsg);
    break;

    default :
	// just ignore other requests.
	break;
	}
}

}
