/*
 * Turns an inbound conference login or logout packet into an immutable session event that records
 * which conference changed, which participant joined or left, and the local recipient. The static
 * parser walks the packet's key/value pairs once and resolves each identity through the identity
 * manager. It then rejects the packet unless both a conference uid and a participant were found.
 * The packet's action picks the event type, and a participant key is used only when it matches
 * that action, so a login key inside a logout packet is logged and skipped.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * When built through parseConference, the conference uid and user are never null, but the
 * recipient stays null if no key 1 pair resolved.
 */
public final class ConferencePresencePacket extends SessionEvent implements HasRecipient {
	private final UserUid recipient;
	private final UserUid user;
	private final ConferenceUid uid;

	private ConferencePresencePacket(
			final PacketType type,
			final InboundPacket packet,
			final UserUid recipient,
			final ConferenceUid conferenceUid,
			final UserUid user) {
		super(type, packet);
		this.recipient = recipient;
		this.uid = conferenceUid;
		this.user = user;
	}

	/**
	 * The same two actions are the only ones getPacketType maps; any other action would throw
	 * there.
	 */
	@Override
	boolean isSupportedAction(final MessageType action) {
		return (MessageType.CONFERENCE_LOGIN == action)
				|| (MessageType.CONFERENCE_LOGOUT == action);
	}

	public UserUid getRecipient() {
		return this.recipient;
	}

	public UserUid getUser() {
		return this.user;
	}

	public ConferenceUid getUid() {
		return this.uid;
	}

	@Override
	public String toString() {
		return super.toString()
				+ "\nrecipient=" + this.recipient
				+ ", user=" + this.user
				+ ", uid=" + this.uid;
	}

	/**
	 * Throws TransportException when the pairs yield no conference uid or no participant matching
	 * the action, and IllegalArgumentException from getPacketType for any other action.
	 */
	static final SessionEvent parseConference(final InboundPacket packet,
			final IdentityManager identityManager) throws TransportException {
		final Enumeration pairs = packet.getPairs();
		UserUid recipient = null;
		ConferenceUid conferenceUid = null;
		// No pair in this loop overrides this code, so every participant is parsed with the
		// identity manager's fallback protocol.
		int fallbackProtocol = identityManager.getFallbackProtocolCode();
		UserUid user = null;

		while (pairs.hasMoreElements()) {
			final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

			switch (pair.getKey()) {
				case 1 /* SENDER_NAME */:
					// The current recipient is passed as the alternative value, so a repeated key
					// 1 pair falls back to what was already found.
					recipient = identityManager.parseOwnerUidOr(pair.getValue(), recipient);
					break;
				case 57 /* CONFERENCE_UID */:
					conferenceUid = identityManager.createUidConference(pair.getValue());
					break;
				case 53 /* USER_LOGIN */:
					// If the only participant key mismatches the action, user stays null and the
					// check after the loop throws.
					if (packet.getAction() == MessageType.CONFERENCE_LOGIN) {
						user = identityManager.parseUidForProtocol(pair.getValue(), fallbackProtocol);
					} else {
						ConferencePresencePacket.log.traceWarn(
								EIMLogger.LogModule.YIM_PROTO,
								"Unexpected login key " + packet);
					}
					break;
				case 56 /* USER_LOGOUT */:
					if (packet.getAction() == MessageType.CONFERENCE_LOGOUT) {
						user = identityManager.parseUidForProtocol(pair.getValue(), fallbackProtocol);
					} else {
						ConferencePresencePacket.log.traceWarn(
								EIMLogger.LogModule.YIM_PROTO,
								"Unexpected logout key " + packet);
					}
					break;
				default:
					if (SessionEvent.logParseUnused) {
						SessionEvent.logUnusedPair(packet.getAction(), pair);
					}
					break;
			}
		}

		// These checks run after the loop, so pair order does not matter; a missing recipient is
		// allowed.
		if (null == conferenceUid) {
			throw new TransportException("No conference's uid defined: " + packet);
		}

		if (null == user) {
			throw new TransportException("No participant defined: " + packet);
		}

		return new ConferencePresencePacket(
				getPacketType(packet),
				packet,
				recipient,
				conferenceUid,
				user);
	}

	private static PacketType getPacketType(final InboundPacket packet) {
		switch (packet.getAction()) {
			case CONFERENCE_LOGIN:
				return PacketType.ConferenceLogin;
			case CONFERENCE_LOGOUT:
				return PacketType.ConferenceLogout;
			default:
				throw new IllegalArgumentException("Invalid action " + packet.getAction());
		}

	}
}
