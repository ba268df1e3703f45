package com.zalrelix.eim.service.protocol;

/**
 * The answer to the login challenge: the account name and the response computed from the nonce.
 */
class AuthPacket extends OutgoingPacket {

	AuthPacket(String mailId, byte[] digest, int authAlgorithm, int clientVersion, int languageId,
			String languageName) {
		putInt(loginSecond, authAlgorithm);
		putEscaped(userName, mailId);
		putBytes(responseKey, digest);
		putInt(Tokens.clientVersion, clientVersion);
		putInt(langId, languageId);
		putEscaped(imLang, languageName);
		putInt(reconnect, zeroValue);
		putInt(status, 100);
		putInt(idKey, oneValue);
	}
}
