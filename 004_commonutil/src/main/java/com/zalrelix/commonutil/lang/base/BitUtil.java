package com.zalrelix.commonutil.lang.base;

/** Helper methods for bit masks. */
public final class BitUtil {

	/** Only static method. */
	private BitUtil() {
		// nothing
	}

	/**
	 * Checks if any bit of the mask is set.
	 * This method is usfull for checking flag values.
	 * It returns true if at least one bit which is set in the mask is also set in the original value.
	 * This method is not the same as isSetAll.
	 * For example: isSet(0x1100, 0x1010) will be true,
	 * while isSetAll(0x1100, 0x1010) will be false.
	 *
	 * @param originalValue original value
	 * @param mask mask of bits
	 * @return true - any of the mask bits is set, otherwise - false.
	 */
	public static boolean isSet(final int originalValue, final int mask) {
		// Zero when no mask bit is present in originalValue; a zero mask therefore always gives
		// false. Example: 0x1100 & 0x1010 = 0x1000, non-zero, so true.
		return 0 != (originalValue & mask);
	}

	/**
	 * Checks if all fields are set.
	 * This method is usfull for checking bit vector values (e.g. in a permission filed).
	 * It returns true if source contains all fields which are set in the mask (1) and returns false otherwise.
	 * This method is not the same as isSet.
	 * For example: isSet(0x1100, 0x1010) will be true,
	 * while isSetAll(0x1100, 0x1010) will be false.
	 *
	 * @param originalValue original value
	 * @param mask mask of bits
	 *
	 * @return true - all of bits isSet, otherwise - false.
	 */
	public static boolean isSetAll(final int originalValue, final int mask) {
		// Comparing with the mask, not with zero, is what demands every mask bit; a zero mask
		// always gives true. Example: 0x1100 & 0x1010 = 0x1000, not 0x1010, so false.
		return mask == (originalValue & mask);
	}

	/**
	 * Function sets bits in mask to 0.
	 *
	 * @param originalValue original value
	 * @param mask mask of bits
	 *
	 * @return updated bit vector
	 */
	public static int clear(final int originalValue, final int mask) {
		// Example: clear(0x1110, 0x0110) = 0x1000; bits outside the mask are kept.
		return originalValue & ~mask;
	}
}
