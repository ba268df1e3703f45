package qnext.peernode.message.external;

import com.zalrelix.eim.model.EIMFactoryClient;

import javax.swing.ImageIcon;

/**
 * Per-network lookups by protocol number: the client class of an account, its name and icons.
 * Protocols: 11 iChat, 20 ICQ, 30 MSN, 50 Jabber, 51 Google, 70 MySpace; the other networks of
 * the IM library (10 AIM, 40 Yahoo, 52 Facebook) share ExternalClientNetwork.
 */
public final class ExternalClientStatics
{
	private ExternalClientStatics()
	{
	}

	/**
	 * A protocol the IM library doesn't know throws IllegalArgumentException when the account's
	 * IClient is made.
	 */
	protected static ExternalClient createClient(ExternalClientManager manager, ProtocolDescription description, boolean encoded)
	{
		switch (description.protocol)
		{
			case 11: return new ExternalClientIChat(manager, description, encoded);
			case 20: return new ExternalClientICQ(manager, description, encoded);
			case 30: return new ExternalClientMSN(manager, description, encoded);
			case 50: return new ExternalClientJabber(manager, description, encoded);
			case 51: return new ExternalClientGoogle(manager, description, encoded);
			case 70: return new ExternalClientMyspace(manager, description, encoded);
		}
		return new ExternalClientNetwork(manager, description, encoded);
	}

	/**
	 * A network with no class of its own gets the service name of the IM library.
	 */
	public static String getProtocolName(int protocol, int subtype)
	{
		switch (protocol)
		{
			case 11: return ExternalClientIChat.getClientProtocolName();
			case 20: return ExternalClientICQ.getClientProtocolName();
			case 30: return ExternalClientMSN.getClientProtocolName();
			case 50: return ExternalClientJabber.getClientProtocolName();
			case 51: return ExternalClientGoogle.getClientProtocolName();
			case 70: return ExternalClientMyspace.getClientProtocolName();
		}
		return EIMFactoryClient.getNameService(protocol);
	}

	/**
	 * The account icon of a connection state: 0 connected, 1 not connected, 2 connecting.
	 */
	protected static ImageIcon getServerIcon(int protocol, int subtype, int state)
	{
		switch (protocol)
		{
			case 11: return ExternalClientIChat.getServerIcon(state);
			case 20: return ExternalClientICQ.getServerIcon(state);
			case 30: return ExternalClientMSN.getServerIcon(state);
			case 50: return ExternalClientJabber.getServerIcon(state);
			case 51: return ExternalClientGoogle.getServerIcon(state);
			case 70: return ExternalClientMyspace.getServerIcon(state);
		}
		return ExternalClientNetwork.getServerIcon(getProtocolName(protocol, subtype), state);
	}

	/**
	 * The network's icon is its connected account icon.
	 */
	public static ImageIcon getProtocolIcon(int protocol, int subtype)
	{
		return getServerIcon(protocol, subtype, 0);
	}
}
