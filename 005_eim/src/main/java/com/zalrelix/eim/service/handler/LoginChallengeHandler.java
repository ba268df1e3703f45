/*
 * Answers the server's two-step login challenge. On step 1 it builds an encrypted response from
 * the server nonce and the account password and sends it in an auth packet. On step 2 it passes
 * the session key, user id and unique nick to session.login.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.ParsedMessage;
import com.zalrelix.eim.service.protocol.ServerResponse;
import com.zalrelix.eim.util.RC4Cipher;
import com.zalrelix.eim.util.Sha1Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Handles the two step login challenge.
 *
 * 1) the client responds to the $nc from server
 * 2) the client reads the $sesskey, $userid and $uniquenick
 *
 */
class LoginChallengeHandler extends PacketHandler {
	/**
	 * Fixed byte table appended after the user name in the plaintext that gets encrypted.
	 */
	private static final byte[] loopbackAddress = { 0, 0, 0, 0, 1, 127, 0, 0, 1 };
	
	LoginChallengeHandler(MySpaceUserSession session) {
		super(session);
	}

	@Override
	void handle(ServerResponse packet) throws MySpaceProtocolException {
		ParsedMessage serverRequest;
		
		if(packet instanceof ParsedMessage)
			serverRequest = (ParsedMessage) packet;
		else
			serverRequest = new ParsedMessage(packet);

		int challengeNumber = serverRequest.getChallengeNumber();
		if(challengeNumber == 1) {
			String nonce = serverRequest.getValue("nc");
			if(nonce == null)
				throw new MySpaceProtocolException("nonce");

			byte[] response = computeLoginResponse(nonce, session.getIdentification());
			MySpacePacket auth = session.getPacketBuilder().authPacket(session.getIdentification().getName(), response);
			session.sendPacket(auth);

		} else if(challengeNumber == 2)
			session.login(serverRequest.getInt("sesskey"), serverRequest.getValue("userid"), serverRequest.getValue("uniquenick"));

		else
			throw new MySpaceProtocolException("Invalid login challenge number:" + challengeNumber);
	}

	private static byte[] computeLoginResponse(String nonce, IEIMPropertiesIdent ident) throws MySpaceProtocolException {
		try {
			// Convert nonce to bytes
			byte[] nonceBytes = Base64.getInstance(1).decode(nonce);

			// Trim password if needed
			String passw = ident.getPassword();
			// Only the first 10 characters count, so a 12-character password hashes the same as
			// its first 10; in UTF-16LE those 10 characters become 20 bytes.
			if(passw.length() > 10)
				passw = passw.substring(0, 10);

			// Create password buffer
			byte[] passBytes = passw.getBytes("UTF-16LE");
			passBytes = Sha1Util.sha1(passBytes);

			// Create buffer
			byte[] tmp = new byte[52];
			System.arraycopy(passBytes, 0, tmp, 0, 20);
			// The decoded nonce must hold at least 64 bytes: bytes 32 to 63 go into this hash
			// input and bytes 0 to 31 start the plaintext below; a shorter nonce makes arraycopy
			// throw.
			System.arraycopy(nonceBytes, 32, tmp, 20, 32);

			// Apply SHA1 hash
			byte[] hash = Sha1Util.sha1(tmp);

			byte[] cryptKey = new byte[16];
			// Only the first 16 of the 20 SHA-1 bytes form the RC4 key.
			System.arraycopy(hash, 0, cryptKey, 0, 16);

			// RC4-encrypt
			RC4Cipher cipher = new RC4Cipher(cryptKey);
			String name = ident.getName();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(nonceBytes, 0, 32);

			String username = name;
			bos.write(username.getBytes("US-ASCII"));
			bos.write(loopbackAddress);

			byte[] encrypted = cipher.crypt(bos.toByteArray());

			// Base64-encode
			Base64 b = Base64.getInstance(1);
			return b.encodeToByte(encrypted);

		} catch(IOException ex) {
			throw new MySpaceProtocolException("Error calculating login response", ex);
		}
	}
}
