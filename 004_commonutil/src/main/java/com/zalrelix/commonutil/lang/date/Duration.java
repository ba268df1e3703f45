package com.zalrelix.commonutil.lang.date;

import com.zalrelix.commonutil.lang.math.MathUtil;

/**
 * Immutable span of milliseconds split into unit fields. A month counts as 30 days and a year as
 * 12 such months, which is 360 days.
 */
public final class Duration implements Comparable<Duration> {

	/** milliseconds per second */
	public static final long MSEC_PER_SEC   = 1000;
	/** seconds per minute */
	public static final long SEC_PER_MIN    = 60;
	/** milliseconds per minute */
	public static final long MSEC_PER_MIN   = MSEC_PER_SEC * SEC_PER_MIN;
	/** minutes per hour */
	public static final long MIN_PER_HOUR   = 60;
	/** milliseconds per hour */
	public static final long MSEC_PER_HOUR  = MSEC_PER_MIN * MIN_PER_HOUR;
	/** hours per day */
	public static final long HOUR_PER_DAY   = 24;
	/** milliseconds per day */
	public static final long MSEC_PER_DAY   = MSEC_PER_HOUR * HOUR_PER_DAY;
	/** days per month - Average month */
	public static final long DAY_PER_MONTH  = 30;
	/** milliseconds per month */
	public static final long MSEC_PER_MONTH = DAY_PER_MONTH * MSEC_PER_DAY;
	/** months per year */
	public static final long MONTH_PER_YEAR = 12;
	/** milliseconds per year */
	public static final long MSEC_PER_YEAR  = MONTH_PER_YEAR * MSEC_PER_MONTH;

	/** Milliseconde count per unit. */
	private static final long[] UNIT_MILLIS = {
		/* 0 */ 1,	//  millisecond MSEC_PER_MSEC = 1
		/* 1 */ Duration.MSEC_PER_SEC,
		/* 2 */ Duration.MSEC_PER_MIN,
		/* 3 */ Duration.MSEC_PER_HOUR,
		/* 4 */ Duration.MSEC_PER_DAY,
		/* 5 */ Duration.MSEC_PER_MONTH,
		/* 6 */ Duration.MSEC_PER_YEAR
	};

	/** EN. */
	private static final String[] UNIT_NAMES = {"ms","s","min","h","d","m","y"};

	/** ISO_8601. */
	private static final String[] ISO_UNIT_NAMES = {"","S","M","H","DT","M","Y"};

	/** Field index: milliseconds. */
	public static final int MILLISECOND = 0;

	/** Field index: seconds. */
	public static final int SECOND      = 1;

	/** Field index: minutes. */
	public static final int MINUTE      = 2;

	/** Field index: hours. */
	public static final int HOUR        = 3;

	/** Field index: days. */
	public static final int DAY         = 4;

	/** Field index: months. */
	public static final int MONTH       = 5;

	/** Field index: years. */
	public static final int YEAR        = 6;

	/** Default field for formatting. */
	private static final int DEFAULT_FIELD = MILLISECOND;

	/** last field number.
	 * It is used for hasCode or others field based methods. */
	public static final int COUNT_FIELD = YEAR + 1;

	/** Biggest field index. */
	public static final int ALL = COUNT_FIELD-1;

	/**
	 * Before creating of this instance, move all base data to array.
	 * Of course millis are stored within instance to get exact value.
	 * Above mentioned mehtod decreases performance, but parssing us more lazy.
	 *
	 * e.g. milis
	 * 1,000*60*60*24+39,661  =  1-39661
	 */
	private final long millis;

	/** store field values. */
	private final long[]  fields;

	/**
	 * Before creating of this instance, move all base data to array.
	 * Of course millis are stored within instance to get exact value.
	 * Above mentioned mehtod decreases performance,
	 * but parssing us more lazy.
	 *
	 * e.g. milis
	 * 1,000*60*60*24+39,661  =  1-39661
	 *
	 * @param millis
	 */
	private Duration(final long millis) {

		this.millis = millis;

		// Indexed by the field constants MILLISECOND (0) through YEAR (6).
		this.fields = new long[UNIT_MILLIS.length];
		long msTemp = millis;

		// build array from dates
		for(int i = UNIT_MILLIS.length - 1; i >= 0; --i) {
			// Greedy split from the largest unit down. Example: 90061001 ms gives 1 d, 1 h, 1 min,
			// 1 s, 1 ms.
			final long unitSize=UNIT_MILLIS[i];
			final long value = msTemp / unitSize;
			// For negative millis, division truncates toward zero, so every quotient is zero or
			// negative.
			msTemp -= value * unitSize;

			// Only magnitudes are stored; the sign lives in millis alone.
			this.fields[i] = Math.abs(value);
		}
	}

	/**
	 * Negative value can be accessed by field values - all fields are negavie in this case.
	 *
	 * @return returns true if this value is negative
	 * */
	public boolean isNegative() {
		return (this.millis < 0);
	}

	/** Getter for field. Returns nativ value for field. If millis is negative
	 * then all fields are negative too.
	 * I.e. Duration.createFromTimeMs(-(1*Duration.MSEC_PER_HOUR+2*Duration.MSEC_PER_MIN)).getRemainMinutes() == -2*/
	private long getField(int field) throws IllegalArgumentException {
		if (field < MILLISECOND
					|| field > COUNT_FIELD) {
			throw new IllegalArgumentException("Unknown field " + field);
		}

		// The sign is reapplied from millis, so all fields share it.
		if (millis < 0) {
			return -fields[field]; // all value are negative
		} else {
			return fields[field];
		}
	}

	/** Getter for milli seconds */
	public long getRemainMilliSeconds() {
		return getField(MILLISECOND);
	}

	/** Getter for Seconds */
	public long getRemainSeconds() {
		return getField(SECOND);
	}

	/** Getter for Minutes */
	public long getRemainMinutes() {
		return getField(MINUTE);
	}

	/** Getter for Hour */
	public long getRemainHours() {
		return getField(HOUR);
	}

	/** Getter for Day */
	public long getRemainDays() {
		return getField(DAY);
	}

	/** Getter for Month */
	public long getRemainMonth() {
		return getField(MONTH);
	}

	/** Getter for year */
	public long getYear() {
		return getField(YEAR);
	}

	/**
	 * Formating milliseconds.
	 * This method allows to format milliseconds to string.
	 *
	 * @param parts array with part names
	 * @param delimiter delimiter between parts
	 * @param fieldBiggestMandatory mandatory field
	 * @param fieldSmallest smallest field to represent in output string
	 * @return Formatted string.
	 *
	 * @throws IllegalArgumentException if fieldSmallest is unknown or the list with part names is too short.
	 */
	public String format(
		final String[] parts,
		final String delimiter,
		final int fieldBiggestMandatory,
		final int fieldSmallest)
			throws IllegalArgumentException {
		if (!(fieldSmallest >= MILLISECOND && fieldSmallest <= COUNT_FIELD)) {
			throw new IllegalArgumentException("Unknown fieldSmallest " + fieldSmallest);
		}
		if (fieldBiggestMandatory < MILLISECOND && fieldBiggestMandatory >= COUNT_FIELD) {
			throw new IllegalArgumentException("Unknown fieldBiggestMandatory " + fieldBiggestMandatory);
		}

		String[] partNames;
		if (null == parts) {
			partNames = UNIT_NAMES;
		} else if(parts.length < UNIT_NAMES.length){
			throw new IllegalArgumentException("Invalid list with units, expects="
							+ UNIT_NAMES.length
							+ ", got=" + parts.length);
		} else {
			partNames = parts;
		}

		// A zero duration prints "0" plus the smallest unit name, such as "0ms" by default.
		if (this.millis == 0 && fieldBiggestMandatory <= fieldSmallest) {
			return "0" + partNames[fieldSmallest];
		}

		// -- Create string representation
		StringBuilder result = null;
		// Leading zero fields are skipped until the first non-zero field or fieldBiggestMandatory,
		// whichever comes first; after that, zeros are printed. Example: format() of 3723000 ms
		// gives "1h,2min,3s,0ms".
		for (int i = this.fields.length-1; i >= fieldSmallest; --i) {
			if (null == result
					&& (this.fields[i] != 0 || (i <= fieldBiggestMandatory))) {
				result = new StringBuilder(32);
				if (this.millis < 0) {
					// A negative duration gets a "- " prefix, followed by the stored magnitudes.
					result.append("- ");
				}
			}
			if (null != result) {
				result.append(this.fields[i]);
				result.append(partNames[i]);
				// No delimiter after the smallest field.
				if (null != delimiter && i > fieldSmallest) {
					result.append(delimiter);
				}
			}
		}

		return (null != result) ? result.toString() : "0" + partNames[fieldSmallest];
	}

	/**
	 * Formating milliseconds.
	 * This method allows to format milliseconds to string.
	 *
	 * @return Formatted string.
	 *
	 */
	public String format() {
		return format(null, ",", DEFAULT_FIELD, DEFAULT_FIELD);
	}

	/**
	 * Formating milliseconds to string representation acording ISO 8601.
	 *
	 * @return Formatted string.
	 */
	public String formatToISO8601() {
		// Milliseconds are dropped. Example: 90061001 ms gives "P1DT1H1M1S".
		final String body = format(ISO_UNIT_NAMES, null, DAY, SECOND);
		return isNegative() ? "-P" + body.substring(2) : "P" + body;
	}

	/**
	 * Formating milliseconds.
	 * This method allows to format milliseconds to string.
	 *
	 * @return Formatted string.
	 */
	@Override
	public String toString() {
		return format();
	}

	/**
	 * Comparing duration.
	 * This method allows to compare current dutration to other.
	 * It compares the millisecond values of both durations.
	 *
	 * @param other Duration for compare.
	 * @return Result of comparing this and other one dutration objects.
	 */
	@Override
	public int compareTo(Duration other) {
		// Orders by millis only, matching equals.
		return MathUtil.compare(this.millis, other.millis);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final Duration other = (Duration) o;
		if (this.millis != other.millis)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit millis into an int the same way Long.hashCode does, matching equals.
		return (int) (millis ^ (millis >>> 32));
	}

	/**
	 * Method returns new Duration object created for time in millis.
	 *
	 * @param timeInMillis
	 * @return Duration object.
	 */
	public static final Duration createFromTimeMs(final long timeInMillis) {
		return new Duration(timeInMillis);
	}

}
