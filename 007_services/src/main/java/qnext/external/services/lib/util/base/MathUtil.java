package qnext.external.services.lib.util.base;

/**
 * Clamping of values to a range.
 */
public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * value limited to [min, max].
	 */
	public static double clamp(double min, double max, double value) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * value limited to [min, max].
	 */
	public static int clamp(int min, int max, int value) {
		return Math.max(min, Math.min(max, value));
	}

	public static int clampInt(int min, int max, int value) {
		return clamp(min, max, value);
	}
}
