package com.zalrelix.eim.util.exception;

/**
 * Argument checks that throw at once with the argument's name in the message.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * @throws NullPointerException when value is null
	 */
	public static void checkNotNull(final Object value, final String name) {
		if (null == value) {
			throw new NullPointerException(name + " must not be null");
		}
	}

	/**
	 * @throws IllegalArgumentException when value is below min
	 */
	public static void checkMinimum(final long value, final String name, final long min) {
		if (value < min) {
			throw new IllegalArgumentException(name + " must be at least " + min + " (was " + value + ")");
		}
	}
}
