package com.zalrelix.eim.service.xmpp.task;

/**
 * What a finished task hands to its listener: the task itself, which holds what it got.
 */
public interface TaskResult {
}
