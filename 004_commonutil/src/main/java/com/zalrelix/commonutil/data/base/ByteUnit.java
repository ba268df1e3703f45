package com.zalrelix.commonutil.data.base;

import com.zalrelix.commonutil.lang.math.MathUtil;

/*
 * Measurable unit holder of exact increment factor units.
 * <br>Values: bytes (B), kilobytes (kB), megabytes (MB), gigabytes (GB), terabytes (TB), petabytes (PB)
 */
public enum ByteUnit {
	/**
	 * Each index must equal the constant's position in the declaration and its slot in
	 * COEFFICIENTS; findNearest walks values() in this order.
	 */
	BYTES("bytes", "B", 0),
	KILOBYTES("kilobytes", "kB", 1),
	MEGABYTES("megabytes", "MB", 2),
	GIGABYTES("gigabytes", "GB", 3),
	TERABYTES("terabytes", "TB", 4),
	PETABYTES("petabytes", "PB", 5);


	/** Increment coefficient */
	public static final float COEF = 1024.0f;

	/** Maximum digits after the decimal point */
	private static final int MAX_DIGITS = 3;

	/** Conversion coefficients */
	private final static float[] COEFFICIENTS = new float[] { 1.0f, COEF, COEF * COEF, COEF*COEF*COEF, COEF*COEF*COEF*COEF, COEF*COEF*COEF*COEF*COEF };

	private final String longName;
	private final String shortName;
	private final int index;


	private ByteUnit(final String longName, final String shortName, final int index) {
		this.longName = longName;
		this.shortName = shortName;
		this.index = index;
	}


	public String getStringShort() {
		return shortName;
	}

	public String getStringLong() {
		return longName;
	}

	@Override
	public String toString() {
		return shortName;
	}


	public float getCoeff() {
		return COEFFICIENTS[index];
	}


	/*
	 * Convert number from an absolute levels difference
	 */
	private final float scale(final float number, final int index) {
		if (Float.isNaN(number)) {
			return number;
		} // .. of special numbers

        // Also maps -0.0f to 0.0f, since the comparison treats both zeros as equal.
        if (number == 0.0f) {
            return 0.0f;
        } // .. if number is zero, returns zero anyway

        float result;
        if (0 == index) {
			result = number;
        } else if (0 > index) {
			// Negative differences divide, e.g. BYTES.toKB(2048) uses index -1 and gives 2048 /
			// 1024 = 2.0.
			result = number / COEFFICIENTS[-index];
        } else {
			result = number * COEFFICIENTS[index];
        }
		
		// Infinite results from float overflow are returned before rounding.
		if (Float.isInfinite(result)) {
			return result;
		}
		
		return MathUtil.roundPrecision(result, MAX_DIGITS);
	}

	public final float convertFrom(final float number, final ByteUnit from) {
		// The index difference is positive when converting from a larger unit, so the value is
		// multiplied; e.g. KILOBYTES.convertFrom(2, MEGABYTES) gives 2 * 1024 = 2048.
		return scale(number, from.index - index);
	}

	/** Return the specified value in bytes */
	public float toB(final float value) {
		return scale(value, index - BYTES.index);
	}

	/** Return the specified value in Kilobytes */
	public float toKB(final float value) {
		return scale(value, index - KILOBYTES.index);
	}

	/** Return the specified value in Megabytes */
	public float toMB(final float value) {
		return scale(value, index - MEGABYTES.index);
	}

	/** Return the specified value in Gigabytes */
	public float toGB(final float value) {
		return scale(value, index - GIGABYTES.index);
	}

	/** Return the specified value in Terabytes */
	public float toTB(final float value) {
		return scale(value, index - TERABYTES.index);
	}

	/** Return the specified value in Petabytes */
	public float toPB(final float value) {
		return scale(value, index - PETABYTES.index);
	}


	public final String toString(final float number, int digits, final boolean longUnit) { 
	    if (Float.isNaN(number)) {
            return "? "+ (longUnit ? longName : shortName);
        }
		if (Float.POSITIVE_INFINITY == number) {
			return "Inf "+ (longUnit ? longName : shortName);
		}
		if (Float.NEGATIVE_INFINITY == number) {
			return "-Inf "+ (longUnit ? longName : shortName);
		}
		
		// Clamp the digits to the supported range
		if (0 > digits) {
            digits = 0;
        } else if (MAX_DIGITS < digits) {
            digits = MAX_DIGITS;
        }

		// Fractions of a single byte are shown as zero
		float value = this == BYTES && number < 1.0f && number > 0.0f ? 0.0f : number;

		// Now format it
		return String.format("%." + digits + "f %s", value, longUnit ? longName : shortName);
	}


	public final String toString(final float number) {
		return toString(number, MAX_DIGITS, false);
	}


	public static final ByteUnit findNearest(final float number) {
        if (Float.isNaN(number)) {
            return BYTES;
        }

		final float div = Math.abs(number);
		
		final ByteUnit[] units = values();
		
		ByteUnit unit = PETABYTES;
		// Picks the largest unit whose coefficient does not exceed the absolute value; starting at
		// 1 keeps units[i - 1] in range. 1536 stops at MEGABYTES and yields KILOBYTES; anything
		// below 1024 yields BYTES, anything from 1024^5 up stays PETABYTES.
		for (int i = 1; i < units.length; i++) { // ignore bytes units
			final ByteUnit current = units[i];
			if (div < current.getCoeff()) {
				unit = units[i - 1];
				break;
			}
		}
		return unit;
	}


	public static final String toStringNearest(final float number, final int digits, final boolean longUnit) {
		final ByteUnit unit = findNearest(number);
		final float value = unit.convertFrom(number, BYTES);
		return unit.toString(value, digits, longUnit);
	}


	public static final String toStringNearest(final float number) {
		return toStringNearest(number, MAX_DIGITS, false);
	}
}
