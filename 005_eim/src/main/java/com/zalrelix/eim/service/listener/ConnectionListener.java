package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.messenger.ResponseHandler;

/**
 * Listener to be notified about the connection progress.
 * 
 */
public interface ConnectionListener {
	/**
	 * Informs that the connection is starting.
	 */
	void onConnecting(ResponseHandler rh);

	/**
	 * Invoked to signal progress on the connection stage.
	 */
	void onProgress(ResponseHandler rh, int percent);

	/**
	 * Informs that the connection has failed
	 */
	void onFailed(ResponseHandler rh, Throwable ex);
}
