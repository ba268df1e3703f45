/*
 * Parses an inbound Y7 file-transfer info packet into an immutable event for a cancelled session,
 * peer-to-peer info, or a file ready to receive. parseFileTransferInfo reads all pairs first, then
 * requires a sender, a recipient and a session token, and finally picks the event type from the
 * action pair. For a receive action it also builds the download URL. It either takes the host
 * value as a full URL or fills the EIMYimUrlFT13Receive pattern from the client settings with the
 * host, the encoded file token and both usernames.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;

public final class FileTransferInfoPacket extends SessionEvent implements HasRecipient {
	/**
	 * These are the key 249 values the parser accepts; -1 is also the default when that pair is
	 * absent, so a packet without key 249 is read as a cancel.
	 */
	static final int ACTION_CANCEL = -1;
	static final int ACTION_P2P_INFO = 1;
	static final int ACTION_RECEIVE = 3;

	private final UserUid recipient;
	private final UserUid sender;
	private final String fileName;
	/**
	 * Stays -1 when no key 28 pair is present or its value cannot be read.
	 */
	private final long size;
	/**
	 * Set only for the receive action; null for cancel and P2P info.
	 */
	private final URL url;
	private final String tokenSession;
	private final String tokenFile;

	private FileTransferInfoPacket(
			final PacketType packetType,
			final InboundPacket original,
			final UserUid recipient,
			final UserUid sender,
			final String fileName,
			final long size,
			final URL url,
			final String tokenSession,
			final String tokenFile
	) {
		super(packetType, original);

		this.recipient = recipient;
		this.sender = sender;
		this.fileName = fileName;
		this.size = size;
		this.url = url;
		this.tokenSession = tokenSession;
		this.tokenFile = tokenFile;
	}

	static final FileTransferInfoPacket parseFileTransferInfo(
			final InboundPacket packet,
			final IdentityManager identityManager,
			final ClientSettings clientSettings) throws TransportException {
		URL url;
		PacketType packetType;
		String fileName = null;
		long size = -1;
		int action = -1;
		String host = null;
		String tokenFile = null;
		String tokenSession = null;
		UserUid recipient = null;
		UserUid sender = null;
		int ftMaxSize;
		final Enumeration pairs = packet.getPairs();

		url = null;
		ftMaxSize = Integer.MAX_VALUE;
		while (pairs.hasMoreElements()) {
			final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

			switch (pair.getKey()) {
				case 27 /* FILENAME */:
					{
						fileName = pair.getValue();
					}
					break;
				case 28 /* FILESIZE */:
					{
						size = pair.getLongValueOr(size);
					}
					break;
				case 249 /* ACTION */:
					{
						action = pair.getIntValueOr(action);
					}
					break;
				case 250 /* HOST */:
					{
						host = pair.getValue();
					}
					break;
				case 251 /* TOKEN */:
					{
						tokenFile = pair.getValue();
					}
					break;
				case 265 /* TOKEN_ID */:
					{
						tokenSession = pair.getValue();
						// An empty token is rejected at once; a packet with no key 265 at all is
						// rejected after the loop.
						if (null == tokenSession || 0 >= tokenSession.length()) {
							throw new TransportException("Invalid FT id token " + pair);
						}
					}
					break;
				case 4 /* SENDER_NAME */:
					{
						// The sender is resolved with the fallback group code, keeping any earlier
						// sender as the alternative value.
						sender = identityManager.parseUidOrDefault(
								pair.getValue(),
								identityManager.getFallbackGroupCode(),
								sender);
					}
					break;
				case 5 /* RECIPIENT_NAME */:
					{
						recipient = identityManager.parseOwnerUidOr(pair.getValue(), recipient);
					}
					break;
				case 66 /* GROUP_LIMIT */:
					ftMaxSize = pair.getIntValueOr(ftMaxSize);
					break;
				default:
					if (logParseUnused) {
						logUnusedPair(packet.getAction(), pair);
					}
					break;
			}
		}

		// The checks run in this order, so a packet missing all three reports the sender first.
		if (null == sender) {
			throw new TransportException("FT Sender is not provided");
		}

		if (null == recipient) {
			throw new TransportException("FT Recipient is not provided");
		}

		if (null == tokenSession) {
			throw new TransportException("FT id token is not received");
		}

		// The default branch, though written first, only matches action values other than -1, 1
		// and 3.
		switch (action) {
			default:
				throw new TransportException("Unknown info action: " + action);
			case ACTION_CANCEL:
				{
					packetType = PacketType.FTSessionCancelled;
				}
				break;
			case ACTION_P2P_INFO:
				{
					packetType = PacketType.FileInfoP2P;
				}
				break;
			case ACTION_RECEIVE:
				{
					packetType = PacketType.FTFileReceive;

					// Only a receive needs the host; cancel and P2P info ignore host and file
					// token.
					if (null == host) {
						throw new TransportException("Not defined host");
					}

					try {
						// Only the first four characters are compared, ignoring case, so any host
						// starting with http, including https, is used directly as the URL.
						if (true == host.regionMatches(true, 0, "http//:", 0, 4)) {
							url = new URL(host);
						} else {
							if (null == tokenFile) {
								throw new TransportException("Not defined token");
							}
							// The file token is URL-encoded before insertion; format argument 0 is
							// the host, 1 the encoded token, 2 the sender username and 3 the
							// recipient username.
							final String enTokenFile = encodeToken(tokenFile);
							final String urlFormat = clientSettings.parseChar("EIMYimUrlFT13Receive");
							final String url_s = MessageFormat.format(
									urlFormat,
									new Object[] {
											host,
											enTokenFile,
											sender.getUsername(),
											recipient.getUsername()
									});
							url = new URL(url_s);
						}
					} catch (MalformedURLException e) {
						throw new TransportException(e);
					}
				}
				break;
		}

		return new FileTransferInfoPacket(packetType, packet, recipient, sender, fileName, size, url, tokenSession, tokenFile);
	}

	@Override
	boolean isSupportedAction(final MessageType action) {
		return MessageType.Y7_FILETRANSFERINFO == action;
	}

	public UserUid getRecipient() {
		return this.recipient;
	}

	public UserUid getSender() {
		return this.sender;
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getSize() {
		return this.size;
	}

	public URL getUrl() {
		return this.url;
	}

	public String getTokenSession() {
		return this.tokenSession;
	}

	public String getTokenFile() {
		return this.tokenFile;
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown as
	 * an unchecked IllegalStateException.
	 */
	final static String encodeToken(final String token_s) {
		try {
			return URLEncoder.encode(token_s, "UTF-8");
		} catch (UnsupportedEncodingException err) {
			throw new IllegalStateException(err);
		}
	}

	@Override
	public String toString() {
		return super.toString() +
				"\n\trecipient=" + this.recipient +
				", sender=" + this.sender +
				", file='" + this.fileName + '\'' +
				", size=" + this.size +
				"\n\turl=" + this.url +
				"\n\ttokenSession='" + this.tokenSession + '\'' +
				",\n\ttokenFile='" + this.tokenFile + '\'';
	}
}
