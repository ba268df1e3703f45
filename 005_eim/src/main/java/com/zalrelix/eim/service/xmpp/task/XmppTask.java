package com.zalrelix.eim.service.xmpp.task;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;

/**
 * A step of work on a connection, often waiting for the server's answer; run starts it and done
 * tells the listener that it is finished.
 */
public abstract class XmppTask implements TaskResult, Runnable {
	protected final TaskListener listener;
	protected final AbstractXmppConnection connection;
	private volatile boolean finished = false;

	protected XmppTask(TaskListener listener, AbstractXmppConnection connection) {
		this.listener = listener;
		this.connection = connection;
	}

	public abstract void run();

	/**
	 * Tells the listener, once, that the task is finished.
	 */
	protected void done() {
		if (finished) {
			return;
		}
		finished = true;
		if (listener != null) {
			listener.onResult(this);
		}
	}

	public boolean isFinished() {
		return finished;
	}
}
