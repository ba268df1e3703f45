package com.zalrelix.eim.service.protocol;

/**
 * The login challenge of the server ("lc").
 */
public class ParsedMessage extends ServerResponse {

	public ParsedMessage(ServerResponse r) {
		super(r);
	}

	/**
	 * The step of the login: 1 carries the nonce, 2 confirms the login.
	 */
	public int getChallengeNumber() {
		return getInt(localeCode);
	}
}
