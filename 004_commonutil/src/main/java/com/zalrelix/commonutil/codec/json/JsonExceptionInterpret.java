package com.zalrelix.commonutil.codec.json;

/**
 * Checked exception for JSON that parses but does not hold what the reader expects: a missing
 * node or a node of another type.
 */
public class JsonExceptionInterpret extends Exception {

	public JsonExceptionInterpret(final String message) {
		super(message);
	}

	public JsonExceptionInterpret(final String message, final Throwable cause) {
		super(message, cause);
	}
}
