/*
 * Parses an inbound PICTURE packet that announces a picture owner into an event with a sender and
 * a recipient. parse first gathers the raw sender (key 4), recipient (key 5) and event type (key
 * 13) in one pass, logging other keys only when logParseUnused is set. It then checks the action.
 * For PICTURE it requires event type 1 and parses the sender with the fallback protocol, and the
 * recipient as an owner UID with null as its fallback. Any other action throws
 * IllegalArgumentException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.util.Enumeration;

public final class PictureOwnerRequest extends SessionEvent implements HasRecipient
{
	private final UserUid sender, recipient;

	private PictureOwnerRequest(PacketType ap, InboundPacket ip, UserUid sender, UserUid recipient)
	{
		super(ap, ip);

		this.sender = sender;
		this.recipient = recipient;
	}

	@Override
	boolean isSupportedAction(MessageType ap)
	{
		switch(ap) {
		case PICTURE:
			return true;

		default:
			return false;
		}
	}

	public UserUid getSender()
	{
		return sender;
	}

	@Override
	public UserUid getRecipient()
	{
		return recipient;
	}

	@Override
	public String toString()
	{
		return (super.toString() + ", sender=" + sender + ", recipient=" + recipient);
	}

	static final SessionEvent parse(InboundPacket ip, IdentityManager im) throws TransportException
	{
		Enumeration         ePairs = ip.getPairs();
		String              sSender = null, sRecipient = null;
		// eventType starts at -1, so a packet without a usable key 13 fails the type check below.
		int                 fallbackProtocol = im.getFallbackProtocolCode(), eventType = -1;
		UserUid             sender, recipient;


		while(ePairs.hasMoreElements()) {
			PacketPair pair = (PacketPair) ePairs.nextElement();

			switch(pair.getKey()) {
			case 4:
				sSender = pair.getValue();
				break;

			case 5:
				sRecipient = pair.getValue();
				break;

			case 13:
				eventType = pair.getIntValueOr(eventType);
				break;

			default:
				if(logParseUnused) {
					logUnusedPair(ip.getAction(), pair);
				}
			}
		}

		switch(ip.getAction()) {
		case PICTURE:
			// For example, a PICTURE packet whose key 13 holds 2, or that lacks key 13, throws
			// TransportException here.
			if(1 != eventType) {
				throw new TransportException("Unexpected picture event type: " + eventType);
			}

			sender = im.parseUidForProtocol(sSender, fallbackProtocol);
			recipient = im.parseOwnerUidOr(sRecipient, null);

			return (new PictureOwnerRequest(PacketType.PictureOwnerRequest, ip, sender, recipient));
		}

		throw new IllegalArgumentException("Unsupported action: " + ip.getAction());
	}
}
