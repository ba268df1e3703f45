package qnext.external.services.lib.util.common;

/**
 * Helpers over arrays.
 */
public final class ArrayUtils {
	private ArrayUtils() {
	}

	/**
	 * The next entry of the ascending array after value: with up, the first index whose entry is
	 * greater than value (array.length where there is none); else the last index whose entry is
	 * less than value (-1 where there is none).
	 */
	public static int search(double[] ascending, double value, boolean up) {
		if (up) {
			for (int i = 0; i < ascending.length; i++) {
				if (ascending[i] > value) {
					return i;
				}
			}
			return ascending.length;
		}
		for (int i = ascending.length - 1; i >= 0; i--) {
			if (ascending[i] < value) {
				return i;
			}
		}
		return -1;
	}
}
