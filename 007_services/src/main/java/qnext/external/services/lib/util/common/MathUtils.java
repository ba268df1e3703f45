package qnext.external.services.lib.util.common;

/**
 * Numeric helpers.
 */
public final class MathUtils {
	private MathUtils() {
	}

	/**
	 * The power of ten that gives value: 2 for 100, -1 for 0.1, about 0.3 for 2.
	 */
	public static double decimalExponent(double value) {
		return Math.log10(value);
	}
}
