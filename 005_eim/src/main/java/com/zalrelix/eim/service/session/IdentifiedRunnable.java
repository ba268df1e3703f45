package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.IEIMIdentify;

/**
 * A background task named by its identity, so that the tasks of one identity can be found and
 * cancelled together.
 */
public interface IdentifiedRunnable extends Runnable, IEIMIdentify {
}
