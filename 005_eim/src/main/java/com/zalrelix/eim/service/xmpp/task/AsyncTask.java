package com.zalrelix.eim.service.xmpp.task;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;

import java.util.LinkedList;

/**
 * A task made of steps: the steps given to execute run one after the other, each started when the
 * one before is finished, and the task is finished with the last one.
 */
public abstract class AsyncTask extends XmppTask implements TaskListener {
	private final LinkedList<XmppTask> steps = new LinkedList<XmppTask>();

	protected AsyncTask(TaskListener listener, AbstractXmppConnection connection) {
		super(listener, connection);
	}

	/**
	 * Adds a step; the step must report to this task.
	 */
	protected void execute(XmppTask step) {
		synchronized (steps) {
			steps.add(step);
		}
	}

	public void run() {
		next();
	}

	public void onResult(TaskResult result) {
		next();
	}

	private void next() {
		XmppTask step;
		synchronized (steps) {
			step = steps.poll();
		}
		if (step == null) {
			done();
		} else {
			step.run();
		}
	}
}
