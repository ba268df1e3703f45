package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.model.event.BaseEvent;

/**
 * Receives the events of the MySpace session.
 */
public interface ServiceCallback {
	void notifyListeners(BaseEvent event);
}
