/*
 * Turns an inbound conference-decline packet into an immutable event that holds the recipient, the
 * conference, the declining user and the message text. The static parse walks the packet's
 * key/value pairs once. For each recognised key it keeps the last value seen, and it ignores
 * unrecognised keys without logging them. After the loop it fixes the text encoding and builds the
 * event. isSupportedAction accepts only the conference-decline message type, so the event matches
 * only that action.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.util.Enumeration;

/**
 * Request sent to the client by the service when the user has declined a conference invitation.
 */
public class ConferenceDeclineRequest extends SessionEvent implements HasRecipient
{
	private final UserUid recipient;
	private final ConferenceUid conference;
	private final UidUser user;
	private final String text;


	private ConferenceDeclineRequest(InboundPacket packet, UserUid recipient, ConferenceUid conference,
	                                 UidUser user, String text)
	{
		super(PacketType.ConferenceDecline, packet);

		this.recipient = recipient;
		this.conference = conference;
		this.user = user;
		this.text = text;
	}

	@Override
	boolean isSupportedAction(MessageType ap)
	{
		return (ap == MessageType.CONFERENCE_DECLINE);
	}

	@Override
	public UserUid getRecipient()
	{
		return recipient;
	}

	/**
	 * @return the key of the conference room.
	 */
	public ConferenceUid getConference()
	{
		return conference;
	}

	/**
	 * @return the user who declined the invitation to join the conference.
	 */
	public UidUser getUser()
	{
		return user;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return (super.toString() + "\n\tuidUserRecipient=" + recipient + ", uidConference=" + conference +
		        ", user=" + user + ", text='" + text + '\'');
	}

	static final SessionEvent parse(InboundPacket packet, IdentityManager im) throws TransportException
	{
		Enumeration ePairs;

		PacketPair pair;
		UserUid uidUser = null, uidRecipient = null;
		ConferenceUid uidConf = null;

		String sMessage = null;

		boolean bUTF8;

		int iUserProtocol;

		// No pair in this packet overrides the fallback protocol, so the declining user's UID is
		// always parsed with the identity manager's default protocol code.
		iUserProtocol = im.getFallbackProtocolCode();
		// Text is treated as UTF-8 unless key 97 says otherwise.
		bUTF8 = true;

		ePairs = packet.getPairs();

		while(ePairs.hasMoreElements()) {
			pair = (PacketPair) ePairs.nextElement();

			switch(pair.getKey()) {
			case 54:
				uidUser = im.parseUidForProtocol(pair.getValue(), iUserProtocol);
				break;

			case 1:
				// The recipient parsed so far is passed as the fallback argument, so a repeated
				// key 1 is parsed with the earlier result, or null, as its default.
				uidRecipient = im.parseOwnerUidOr(pair.getValue(), uidRecipient);
				break;

			case 14:
				sMessage = pair.getValue();
				break;

			case 57:
				uidConf = im.createUidConference(pair.getValue());
				break;

			case 97:
				// If key 97 has no usable boolean, the flag stays true.
				bUTF8 = pair.getBooleanValueOr(true);
				break;
			}
		}

		// This runs after the loop, so the encoding flag applies even if key 97 follows key 14.
		// sMessage is still null here when the packet had no key 14.
		sMessage = checkTextEncoding(sMessage, bUTF8);

		return (new ConferenceDeclineRequest(packet, uidRecipient, uidConf, uidUser, sMessage));
	}
}
