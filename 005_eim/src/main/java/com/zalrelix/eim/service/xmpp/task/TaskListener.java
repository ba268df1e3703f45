package com.zalrelix.eim.service.xmpp.task;

/**
 * Told when a task is finished.
 */
public interface TaskListener {

	/**
	 * @param result the finished task
	 */
	void onResult(TaskResult result);
}
