package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.msn.ServiceListener;

/**
 * Listener to be notified about the connection progress.
 * 
 */
public interface ConnectionListener {
	/**
	 * Informs that the connection is starting.
	 */
	void onConnecting(ServiceListener rh);

	/**
	 * Invoked to signal progress on the connection stage.
	 */
	void onProgress(ServiceListener rh, int percent);

	/**
	 * Informs that the connection has failed
	 */
	void onFailed(ServiceListener rh, Throwable ex);
}
