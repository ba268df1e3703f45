package qnext.peernode.message.external;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.Skin;

import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Client of a network that has no class of its own here (AIM, Yahoo, Facebook). Its states are
 * the ones the network's IClient supports; their names, skin strings and icons follow the state
 * descriptions of the IM library, under the network's service name (for AIM, "Protocol.AIM.State.Away"
 * and "protocol.aim.state.Away").
 */
public final class ExternalClientNetwork extends ExternalClient
{
	/**
	 * Icons are shared by all accounts; a key whose image is missing is looked up again.
	 */
	private static final Hashtable<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();

	protected ExternalClientNetwork(ExternalClientManager parent, ProtocolDescription description, boolean encoded)
	{
		super(parent, description, encoded);
	}

	public int getProtocol()
	{
		return getDescription().protocol;
	}

	private String getName()
	{
		return ExternalClientStatics.getProtocolName(getProtocol(), getSubProtocol());
	}

	private static ImageIcon findIcon(String key)
	{
		ImageIcon icon = icons.get(key);
		if (icon == null)
		{
			icon = Skin.findImage(key);
			if (icon != null)
				icons.put(key, icon);
		}
		return icon;
	}

	/**
	 * 0 gives the online icon, 2 the connecting one, any other value the offline one.
	 */
	protected static ImageIcon getServerIcon(String name, int isOnline)
	{
		switch (isOnline)
		{
			case 0: return findIcon("Protocol." + name + ".Account.Online");
			case 2: return findIcon("Protocol." + name + ".Account.Connecting");
		}
		return findIcon("Protocol." + name + ".Account.Offline");
	}

	/**
	 * The library's state of a status code; unknown codes read as online.
	 */
	private static EIMState toState(int status)
	{
		try
		{
			return EIMState.fromMainStatus(status);
		}
		catch (IllegalArgumentException e)
		{
			return EIMState.ONLINE;
		}
	}

	/** "On Phone" gives "OnPhone". */
	private static String toKey(EIMState state)
	{
		return state.getDescription().replaceAll("[^A-Za-z]", "");
	}

	private String findString(String key)
	{
		return parent.getAPI().skin.getSkin().findStringTableEntry(key);
	}

	protected String getServerStateString()
	{
		if (getConnectHandler().isConnected() == 2) return findString("protocol.connecting");
		if (!client.isOnline()) return findString("protocol.offline");
		EIMState state = toState(client.getStatus());
		if (state == EIMState.OFFLINE) return findString("protocol.offline");
		return findString("protocol." + state.name().toLowerCase().replace("_", ""));
	}

	protected String getUserStateString(int status)
	{
		EIMState state = toState(status);
		if (state == EIMState.OFFLINE) return findString("protocol.state.Offline");
		return findString("protocol." + getName().toLowerCase() + ".state." + toKey(state));
	}

	/**
	 * One item per state the network supports, online first; ids are 1000 plus the status code.
	 */
	protected void attachStateMenu(InstanceMenu menu)
	{
		EIMState[] states = EIMState.getListValueSet();
		for (int i = 0; i < states.length; i++)
		{
			EIMState state = states[i];
			if (state == EIMState.OFFLINE || !client.getCaps().isSupportedStatus(state))
				continue;
			constructStateMenuItem("Menu." + getName() + ".State." + toKey(state), "???", menu, ToolEventHandler.MID_STATE_BASE + state.toMainStatus());
		}
	}

	protected ImageIcon getServerStateIcon()
	{
		if (getConnectHandler().isConnected() == 2) return super.getServerStateIcon();
		if (!client.isOnline()) return getServerIcon(getName(), 1);
		EIMState state = toState(client.getStatus());
		if (state == EIMState.OFFLINE) return getServerIcon(getName(), 1);
		if (state == EIMState.ONLINE) return getServerIcon(getName(), 0);
		ImageIcon icon = findIcon("Protocol." + getName() + ".Account." + toKey(state));
		return icon != null ? icon : getServerIcon(getName(), 0);
	}

	protected ImageIcon getStateIcon(int status)
	{
		ImageIcon icon = findIcon("Protocol." + getName() + ".State." + toKey(toState(status)));
		return icon != null ? icon : findIcon("Protocol." + getName() + ".State.Online");
	}

	/**
	 * The first of the candidate status codes the network supports, else away (2).
	 */
	private int firstSupported(int[] codes)
	{
		IEIMCaps caps = client.getCaps();
		for (int i = 0; i < codes.length; i++)
			if (caps.isSupportedStatus(codes[i]))
				return codes[i];
		return 2;
	}

	/**
	 * Global online is 1; away 2; not available 16; do not disturb 14, then busy 7; busy 7, then
	 * 14; be right back 4. A state the network lacks falls back to away; other values are ignored.
	 */
	public void setGlobalState(int state, String msg)
	{
		switch (state)
		{
			case 0: setState(1, msg); break;
			case 1: setState(2, msg); break;
			case 2: setState(firstSupported(new int[] { 16 }), msg); break;
			case 3: setState(firstSupported(new int[] { 14, 7 }), msg); break;
			case 4: setState(firstSupported(new int[] { 7, 14 }), msg); break;
			case 5: setState(firstSupported(new int[] { 4 }), msg); break;
		}
	}
}
