package com.zalrelix.eim.service.xmpp.chat;

/**
 * Callback to get results of an async XMPP task.
 *
 */
public interface XmppCallback
{
	/**
	 * Called when the xmpp async action has started
	 */
	void onStarted();

	/**
	 * Called if an exception or error occurs
	 * 
	 * @param e
	 *            the error or exception thrown
	 */
	void onError(Exception e);

	/**
	 * the progress of the xmpp async action
	 * 
	 * @param progress
	 *            the value to report the progress as
	 */
	void onProgress(int progress);

	/**
	 * Do something if the xmpp action is successful
	 */
	void onDone();

	/**
	 * Something went wrong with our server connection
	 */
	void onFailure(Exception e);
}
