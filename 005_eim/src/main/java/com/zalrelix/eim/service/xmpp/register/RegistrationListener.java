package com.zalrelix.eim.service.xmpp.register;

import com.zalrelix.eim.service.xmpp.error.IQ;

/**
 * Told of the outcome of an in-band registration.
 */
public interface RegistrationListener {

	/**
	 * @param error the error answer of the server
	 */
	void onError(IQ error);

	void onSuccess();
}
