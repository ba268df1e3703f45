/*
 * Builds an immutable contact-authorization event from three kinds of inbound packet: Y7
 * authorization, new-contact and reject-contact. createPacket dispatches on the packet action to
 * one parser per kind. Each parser collects its pairs and derives the event type (request, accept
 * or decline) from the packet status and, for authorization, an action pair. It then passes raw
 * names to the private constructor. The constructor resolves the sender with the sender-protocol
 * pair or the fallback protocol code, and resolves the recipient as an owner uid, logging and
 * storing null when no recipient name arrived.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Enumeration;

/**
 * Apart from the sender, any field may be null: reject-contact never supplies recipient, names or
 * timestamp, new-contact never supplies names, and authorization never supplies a timestamp.
 */
public final class ContactAuthorizationPacket extends SessionEvent implements HasRecipient {
	private final UserUid sender;
	private final UserUid recipient;
	private final String text;
	private final Date timestamp;
	private final String firstName;
	private final String lastName;
	
	private ContactAuthorizationPacket(
			final PacketType packetType,
			final InboundPacket packet,
			final IdentityManager identityManager,
			final String senderName,
			final int senderProtocol,
			final String recipientName,
			final String firstName,
			final String lastName,
			final String text,
			final Date timestamp) throws TransportException {
		super(packetType, packet);

		// senderProtocol is the identity manager's fallback code unless the parser read a key 241
		// pair.
		this.sender = identityManager.parseUidForProtocol(senderName, senderProtocol);
		// A missing recipient is logged and kept as null rather than failing the packet;
		// reject-contact packets always take this branch because their parser passes null.
		if (null == recipientName) {
			log.traceWarn(
					EIMLogger.LogModule.YIM_PROTO,
					"Receive invalid recipient in authorization packet: " + packet);
			this.recipient = null;
		} else {
			// The cast makes Java pick the overload whose alternative parameter is a UserUid, with
			// null as that alternative.
			this.recipient = identityManager.parseOwnerUidOr(recipientName, (UserUid)null);
		}

		this.text = text;
		this.timestamp = timestamp;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	boolean isSupportedAction(final MessageType action) {
		switch (action) {
			case Y7_AUTHORIZATION:
			case NEWCONTACT:
			case REJECTCONTACT:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Any action other than the three handled here throws IllegalArgumentException, matching
	 * isSupportedAction.
	 */
	static final ContactAuthorizationPacket createPacket(
			final InboundPacket packet,
			final IdentityManager identityManager) throws TransportException {
		switch (packet.getAction()) {
			case Y7_AUTHORIZATION:
				return parseAuthorization(packet, identityManager);
			case NEWCONTACT:
				return parseNewContact(packet, identityManager);
			case REJECTCONTACT:
				return parseRejectContact(packet, identityManager);
			default:
				throw new IllegalArgumentException("Unsupported action: " + packet.getAction());
		}
	}

	/**
	 * A reject always yields UserAuthDecline; only sender, protocol and text are read, and the
	 * text is always checked.
	 */
	private static final ContactAuthorizationPacket parseRejectContact(
			final InboundPacket packet,
			final IdentityManager identityManager) throws TransportException {
		final Enumeration pairs = packet.getPairs();
		String senderName = null;
		String text = null;
		int senderProtocol = identityManager.getFallbackProtocolCode();

		while (pairs.hasMoreElements()) {
			final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

			switch (pair.getKey()) {
				case 1 /* SENDER_NAME */:
					{
						senderName = pair.getValue();
					}
					break;
				case 14 /* HEXADECIMAL_TEXT */:
					{
						text = pair.getValue();
					}
					break;
				// Key 241 replaces the fallback protocol; the previous value is passed as the
				// alternative for a value that cannot be read as an integer.
				case 241: // sender protocol
					{
						senderProtocol = pair.getIntValueOr(senderProtocol);
					}
					break;
				default:
					if (logParseUnused) {
						logUnusedPair(packet.getAction(), pair);
					}
					break;
			}
		}

		return new ContactAuthorizationPacket(
				PacketType.UserAuthDecline,
				packet,
				identityManager,
				senderName,
				senderProtocol,
				null,
				null,
				null,
				checkTextEncoding(text, true),
				null);
	}

	/**
	 * The status decides the outcome before any pair is read: NOTATHOME means accepted, ONVACATION
	 * means declined, and any other status throws TransportException.
	 */
	private static final ContactAuthorizationPacket parseNewContact(
			final InboundPacket packet,
			final IdentityManager identityManager) throws TransportException {
		PacketType packetType;
		final Enumeration pairs;
		String senderName = null;
		String recipientName = null;
		String text = null;
		Date timestamp = null;
		int senderProtocol = identityManager.getFallbackProtocolCode();

		switch (packet.getStatus()) {
			case NOTATHOME:
				packetType = PacketType.UserAuthAccept;
				break;
			case ONVACATION:
				packetType = PacketType.UserAuthDecline;
				break;
			default:
				throw new TransportException("Invalid new contact state: " + packet);
		}

		pairs = packet.getPairs();
		while (pairs.hasMoreElements()) {
			final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

			switch (pair.getKey()) {
				// In this packet key 1 carries the recipient and key 3 the sender, unlike the
				// other two parsers.
				case 1 /* SENDER_NAME */:
					{
						recipientName = pair.getValue();
					}
					break;
				case 3 /* SENDER_NAME */:
					{
						senderName = pair.getValue();
					}
					break;
				case 14 /* HEXADECIMAL_TEXT */:
					{
						text = pair.getValue();
					}
					break;
				case 15 /* 64BIT_TIME_SEC */:
					{
						// The value is treated as seconds, multiplied by 1000 into milliseconds
						// and converted to local time, e.g. 60 becomes Date(60000); zero, negative
						// or unreadable values (read as 0) leave the timestamp null.
						final long msec = pair.getLongValueOr(0L);
						timestamp = (0L < msec)
								? EIMManagerDate.getInstance().getLocal(new Date(msec * 1000L))
								: null;
					}
					break;
				case 241: // sender protocol
					{
						senderProtocol = pair.getIntValueOr(senderProtocol);
					}
					break;
				default:
					if (logParseUnused) {
						logUnusedPair(packet.getAction(), pair);
					}
					break;
			}
		}

		return new ContactAuthorizationPacket(
				packetType,
				packet,
				identityManager,
				senderName,
				senderProtocol,
				recipientName,
				null,
				null,
				checkTextEncoding(text, true),
				timestamp);
	}

	/**
	 * Reads the sender from key 4 and the recipient from key 5, then derives the type from the
	 * status: NOTATHOME is a request, BRB needs the key 13 result (1 accept, 2 decline), and any
	 * other status throws.
	 */
	private static final ContactAuthorizationPacket parseAuthorization(
			final InboundPacket packet,
			final IdentityManager identityManager) throws TransportException {
		boolean checkText;
		PacketType packetType;
		final Enumeration pairs;
		final MessageType action = packet.getAction();
		int result;
		String senderName = null;
		String recipientName = null;
		String firstName = null;
		String lastName = null;
		String text = null;
		int senderProtocol = identityManager.getFallbackProtocolCode();

		if (MessageType.Y7_AUTHORIZATION != action) {
			throw new IllegalArgumentException("Invalid action: " + action);
		}

		// Text checking is on unless a key 97 pair turns it off; result starts at -1 so that a BRB
		// packet without key 13 fails below.
		checkText = true;
		result = -1;
		pairs = packet.getPairs();
		while (pairs.hasMoreElements()) {
			final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

			switch (pair.getKey()) {
				case 4 /* SENDER_NAME */:
					{
						senderName = pair.getValue();
					}
					break;
				case 5 /* RECIPIENT_NAME */:
					{
						recipientName = pair.getValue();
					}
					break;
				case 13 /* ACTION */:
					{
						result = pair.getIntValueOr(result);
					}
					break;
				case 14 /* HEXADECIMAL_TEXT */:
					{
						text = pair.getValue();
					}
					break;
				case 254:
					{
						lastName = pair.getValue();
					}
					break;
				case 216:
					{
						firstName = pair.getValue();
					}
					break;
				case 97 /* CHECK_TEXT_FLAG */:
					// An unreadable flag falls back to true, keeping the text check on.
					checkText = pair.getBooleanValueOr(true);
					break;
				case 241: // sender protocol
					{
						senderProtocol = pair.getIntValueOr(senderProtocol);
					}
					break;
				default:
					if (logParseUnused) {
						logUnusedPair(action, pair);
					}
					break;
			}
		}

		switch (packet.getStatus()) {
			case NOTATHOME:
				{
					packetType = PacketType.UserAuthRequest;
				}
				break;
			case BRB:
				{
					// For example, BRB with key 13 value 2 gives UserAuthDecline, while value 3 or
					// no key 13 at all (result -1) throws TransportException.
					switch (result) {
						case 1: // accept
							packetType = PacketType.UserAuthAccept;
							break;
						case 2: // decline
							packetType = PacketType.UserAuthDecline;
							break;
						default:
							throw new TransportException("Invalid authorization action: " + result);
					}
				}
				break;
			default:
				throw new TransportException("Unknown authorization packet result: " + packet.getStatus());
		}

		return new ContactAuthorizationPacket(
				packetType,
				packet,
				identityManager,
				senderName,
				senderProtocol,
				recipientName,
				firstName,
				lastName,
				checkTextEncoding(text, checkText),
				null);
	}

	public final UserUid getSender() {
		return sender;
	}

	public final UserUid getRecipient() {
		return this.recipient;
	}

	public final String getText() {
		return this.text;
	}

	public final Date getTimestamp() {
		return this.timestamp;
	}
	
	public String getFirstName() {
		return this.firstName;
	}
	
	public String getLastName() {
		return this.lastName;
	}

	@Override
	public String toString() {
		return super.toString() +
				"\nsender=" + this.sender +
				", recipient=" + this.recipient +
				", text='" + this.text + '\'' +
				", timestamp=" + this.timestamp + 
				", FirstName: " + this.firstName + 
				", LastName: " + this.lastName;
	}
}
