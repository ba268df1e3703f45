package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.service.messenger.Transfer;

/**
 * This listener is invoked for each status change on a transfer.
 * 
 */
public interface TransferStateListener {

	/**
	 * Invoked whenever a transfer begins
	 */
	void onStarted(Transfer transfer);

	/**
	 * Informs that a transfer has been paused
	 */
	void onPaused(Transfer transfer);

	/**
	 * Informs that a transfer has been cancelled
	 */
	void onCancelled(Transfer transfer);

	/**
	 * Informs that a transfer has completed
	 */
	void onCompleted(Transfer transfer);
}
