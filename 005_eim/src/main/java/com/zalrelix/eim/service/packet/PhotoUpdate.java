/*
 * Parses an inbound picture-upload packet into an event that holds the owner recipient and a
 * picture descriptor built from the packet's URL. parse scans the pairs once: key 4 rejects the
 * whole packet, key 5 gives the recipient, key 20 gives the URL, and keys 27 and 38 are ignored. A
 * missing or malformed URL aborts parsing with TransportException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.net.URL;
import java.util.Enumeration;

public final class PhotoUpdate extends SessionEvent implements HasRecipient
{
	private final UserUid recipient;
	private final PictureShare descriptor;
	
	private PhotoUpdate(InboundPacket packet, UserUid recipient, PictureShare descriptor)
	{
		super(PacketType.PictureAttrOwnerUpdatePhoto, packet);
		this.recipient = recipient;
		this.descriptor = descriptor;
	}

	public UserUid getRecipient()
	{
		return recipient;
	}

	public PictureShare getDescriptor()
	{
		return descriptor;
	}

	@Override
	boolean isSupportedAction(MessageType action)
	{
		// Only PICTURE_UPLOAD is accepted, and every other action returns false.
		switch (action)
		{
		case PICTURE_UPLOAD:
			return(true);
		}
		return(false);
	}

	@Override
	public String toString()
	{
		return(super.toString()+
				", recipient="+recipient+
				", descriptor="+descriptor);
	}

	static final SessionEvent parse(InboundPacket packet, IdentityManager identityManager) throws TransportException
	{
		String recipient = null;
		URL url = null;
		String account = null;

		for (Enumeration<PacketPair> e = packet.getPairs(); e.hasMoreElements();)
		{
			PacketPair pair = e.nextElement();

			switch (pair.getKey())
			{
			case 4:
				throw new IllegalArgumentException("Unexpected packet "+packet);

			case 5:
				recipient = pair.getValue();
				break;

			case 20:
				String strUrl = pair.getValue();
				try
				{
					// Any exception from the URL constructor, including one caused by a null
					// string, is rethrown as TransportException with the cause attached.
					url = new URL(strUrl);
				}
				catch (Exception ex)
				{
					if (true == logParse)
						log.traceWarn(LogModule.YIM_PROTO, "Cannot get picture URL from "+strUrl+": "+ex);
					throw new TransportException("Invalid picture URL: "+strUrl+": ", ex);
				}
				break;

			case 27:
				break;

			case 38:
				break;

			default:
				{
					if (true == logParseUnused)
					{
						logUnusedPair(packet.getAction(), pair);
					}

				}
			}
		}

		if (null == url)
			throw new TransportException("Photo URL is not specified "+packet);

		PictureShare descriptor = new PictureShare(
				2,
				null,
				account, 
				url,
				null
				);
		// The recipient is parsed only after the URL check, so a packet without a URL fails before
		// its recipient string is examined.
		UserUid recipientUid = identityManager.parseOwnerUid(recipient);
		return(new PhotoUpdate(packet, recipientUid, descriptor));
	}
}
