/*
 * Parse failure carrying the input position where it happened; the three constructors word the
 * message for an unexpected character, an unexpected token or a wrapped exception.
 */
package com.zalrelix.commonutil.codec.json;

public class JsonExceptionParse extends Exception {
	private int position;
	
	JsonExceptionParse(final int position, final Character chr) {
		super("Unexpected character (" + chr + ") at position " + position + ".");
		this.position = position;
	}
	
	JsonExceptionParse(final int position, final JsonToken token) {
		super("Unexpected token " + token + " at position " + position + ".");
		this.position = position;
	}
	
	JsonExceptionParse(final int position, final Exception e) {
		super("Unexpected exception at position " + position + ".", e);
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
}
