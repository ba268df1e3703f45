package com.zalrelix.commonutil.lang.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Method set of date operations.
 */
public final class DateUtil {

	/** private constructor. */
	private DateUtil() {
		// nothing
	}

	/** utility method for extract Calendar */
	public static final Calendar getCalendar(Date date) {
		if (null == date) {
			throw new NullPointerException("date");
		}
		// Uses the default zone and locale, so field values depend on them.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Gets field value from Date object.
	 *
	 * This operation can be slow.
	 * If possible be store and use Calendar object to extract fields
	 * 	because this method create new Calendar and set value to it.
	 *
	 * @param date
	 * @param field
	 *
	 * @return int
	 *
	 * @throws NullPointerException if any parameter is null object
	 * @throws ArrayIndexOutOfBoundsException if field isn't exists.
	 * 	Sometimes if field is real - exception isn't thrown
	 * 		(e.g. this operation isn't supported for the date field).
	 */
	public static final int getDateField(Date date, int field)
			throws NullPointerException, ArrayIndexOutOfBoundsException {
		Calendar cal = getCalendar(date);
		return cal.get(field);
	}

	/**
	 * This method compare two dates and returns an integer type.
	 *
	 *  Compares the first date with the second one, ignoring fields smaller than granularity.
	 *
	 *  @param date1
	 *  @param date2
	 *  @param granularity field for compare
	 *
	 *  @return
	 *      * Returns the value 0 if the time represented by the argument is
	 *   		equal to the time represented by this Calendar;
	 *      * a value less than 0 if the time of this Calendar is before
	 *  		the time represented by the argument;
	 *      * and a value greater than 0 if the time of this Calendar is after
	 *  		the time represented by the argument.
	 *
	 * @throws IllegalArgumentException
	 */
	public static int compareDates(
			final Date date1,final Date date2,final int granularity)
					throws IllegalArgumentException  {

		// A null date throws NullPointerException from getCalendar.
		Calendar cal1 = getCalendar(date1);
		Calendar cal2 = getCalendar(date2);

		// each case falls through to clear all smaller fields
		switch(granularity){
			case Calendar.YEAR: // year
				cal1.set(Calendar.MONTH, cal1.getMinimum(Calendar.MONTH)); // january
				cal2.set(Calendar.MONTH, cal2.getMinimum(Calendar.MONTH)); // january

			case Calendar.MONTH: // month
				// getMinimum(DAY_OF_MONTH) is 1.
				cal1.set(Calendar.DAY_OF_MONTH, cal1.getMinimum(Calendar.DAY_OF_MONTH));
				cal2.set(Calendar.DAY_OF_MONTH, cal2.getMinimum(Calendar.DAY_OF_MONTH));

			case Calendar.DAY_OF_MONTH: // day
				cal1.set(Calendar.HOUR_OF_DAY, cal1.getMinimum(Calendar.HOUR_OF_DAY)); //0
				cal2.set(Calendar.HOUR_OF_DAY, cal2.getMinimum(Calendar.HOUR_OF_DAY));

			case Calendar.HOUR_OF_DAY: // hour
				cal1.set(Calendar.MINUTE, cal1.getMinimum(Calendar.MINUTE)); //0
				cal2.set(Calendar.MINUTE, cal2.getMinimum(Calendar.MINUTE));

			case Calendar.MINUTE: // minute
				cal1.set(Calendar.SECOND, cal1.getMinimum(Calendar.SECOND)); //0
				cal2.set(Calendar.SECOND, cal2.getMinimum(Calendar.SECOND));
				break;

			// SECOND needs only the millisecond reset below.
			case Calendar.SECOND: // second
				break;

			default:
				throw new IllegalArgumentException("Wrong value for granularity("
						+	granularity + ").");
		}
		// Runs for every accepted granularity, so milliseconds never affect the result. Example:
		// 10:15:59 and 10:15:01 compare as 0 at MINUTE.
		cal1.set(Calendar.MILLISECOND, cal1.getMinimum(Calendar.MILLISECOND));
		cal2.set(Calendar.MILLISECOND, cal2.getMinimum(Calendar.MILLISECOND));
		return cal1.compareTo(cal2);
	}

	/** Supported granularity fields, sorted ascending. */
	private static final int[] GRANULARITY_FIELDS = {
			Calendar.YEAR,
			Calendar.MONTH,
			Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY,
			Calendar.MINUTE,
			Calendar.SECOND,
			Calendar.MILLISECOND,
		};
	/**
	* Truncate date to equality selected detalization
	*
	* @param date
	* @param granularity truncating field
	*
	* @throws IllegalArgumentException
	*/
	public static Date truncateDate(final Date date, final int granularity)
					throws IllegalArgumentException {
		Calendar cal = getCalendar(date);
		// binarySearch needs GRANULARITY_FIELDS in ascending numeric order of the Calendar
		// constants. The loop below also relies on that order running from coarse to fine.
		if (Arrays.binarySearch(GRANULARITY_FIELDS, granularity) < 0) {
			throw new IllegalArgumentException("Wrong value for granularity("
						+	granularity + ").");
		}
		// truncate date
		for(int i = GRANULARITY_FIELDS.length - 1; 0 <= i; --i) {
			// Walks from MILLISECOND upward, resetting every field whose constant is greater than
			// granularity, the chosen field kept. Example: MINUTE resets second and
			// millisecond.
			if (granularity < GRANULARITY_FIELDS[i]) {
				cal.set(GRANULARITY_FIELDS[i], cal.getMinimum(GRANULARITY_FIELDS[i]));
			} else {
				break;
			}
		}
		return cal.getTime();
	}

	/** Initialize calendar with new value
	 * @param year - full 4-digit year
	 * @param month - the month, 0-based as in java.util.Calendar
	 * @param day - the day
	 * @param hour - 24 hour format
	 * @param minute given minute.
	 * @param second - a value for <tt>SECOND</tt>
	 * @param millisecond - a value for <tt>MILLISECOND</tt>
	 * @see java.util.Calendar
	 */
	public static final void setCalendar(Calendar calendar,
										 int year,
										 int month,
										 int day,
										 int hour,
										 int minute,
										 int second,
										 int millisecond) throws NullPointerException {
		if (null == calendar) {
			throw new NullPointerException("calendar");
		}
		// Clearing first stops fields left from the previous time from taking part in the
		// recomputation.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		// The six-argument set has no millisecond, so it is set separately.
		calendar.set(Calendar.MILLISECOND, millisecond);
	}

	/** Initialize calendar with new value
	 * @param tz TimeZone for calendar to be done in
	 * @param year - full 4-digit year
	 * @param month - the month, 0-based as in java.util.Calendar
	 * @param day - the day
	 * @param hour - 24 hour format
	 * @param minute given minute.
	 * @param second - a value for <tt>SECOND</tt>
	 * @param millisecond - a value for <tt>MILLISECOND</tt>
	 * @see java.util.Calendar
	 */
	public static final Calendar getCalendar(String tz,
										 int year,
										 int month,
										 int day,
										 int hour,
										 int minute,
										 int second,
										 int millisecond) {
		Calendar calendar;
		// The zone id goes to TimeZone.getTimeZone, which yields GMT for an unknown id. A null id
		// uses the default zone.
		if (null != tz) {
			calendar = Calendar.getInstance(TimeZone.getTimeZone(tz),Locale.ENGLISH);
		} else {
			calendar = Calendar.getInstance(Locale.ENGLISH);
		}
		setCalendar(calendar, year, month, day, hour, minute, second, millisecond);
		return calendar;
	}

}
