package com.zalrelix.eim.service.oscar.gateway;

/**
 * Completion of an asynchronous gateway request. The payload of each DATA frame is written on,
 * a request that could not be made counts as a send error, and a completed one clears the error
 * count.
 */
public interface GatewayCallback extends FlapDataHandler {
	/** The request could not be sent or got no reply. */
	void onSendError(HttpGatewayException x);

	/** The reply came but was not valid. */
	void onError(HttpGatewayException x);

	void write(byte[] data);

	void resetErrors();

	default void onFailure(HttpGatewayException x) {
		onSendError(x);
	}

	default void onSuccess() {
		resetErrors();
	}

	@Override
	default void handleData(byte[] data) {
		write(data);
	}
}
