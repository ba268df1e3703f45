package qnext.external.services.lib.util.base.math;

/**
 * Bit arithmetic.
 */
public class BitMath {
	/**
	 * Bits needed to hold every value below limit: 256 gives 8, 1024 gives 10, 1000 gives 10.
	 */
	public static int bitsFor(int limit) {
		return (limit <= 1) ? 0 : 32 - Integer.numberOfLeadingZeros(limit - 1);
	}
}
