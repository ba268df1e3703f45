package com.zalrelix.eim.service.oscar.gateway;

/**
 * A failed exchange with the OSCAR HTTP gateway: a bad status, a reply without data, or the
 * I/O error beneath.
 */
public class HttpGatewayException extends Exception {
	public HttpGatewayException(String message) {
		super(message);
	}

	public HttpGatewayException(Throwable cause) {
		super(cause);
	}
}
