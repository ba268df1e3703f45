package com.zalrelix.eim.service.oscar.gateway;

/**
 * Receives the payload of each DATA frame found in a gateway reply, in order.
 */
public interface FlapDataHandler {
	void handleData(byte[] data) throws Exception;
}
