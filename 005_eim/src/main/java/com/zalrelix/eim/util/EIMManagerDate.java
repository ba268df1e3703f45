package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.WeakHashMap;

/**
 * Date formatting, parsing and calendar helpers.
 */
public final class EIMManagerDate {

	/**
	 * Date format: day.month.year, etc. dd.MM.yyyy,etc
	 */
	public static final String FORMAT_DAY_MONTH_YEAR = "dd.MM.yyyy";

	/**
	 * Used for {@link #formatDate(Date)}
	 */
	private static final String DEFAULT_PATTERN = "dd.MM.yyyy HH:mm:ss:S Z";

	/**
	 * Get instance
	 * 
	 * @return Instance
	 */
	public static final EIMManagerDate getInstance() {
		return INSTANCE;
	}

	/**
	 * Use {@link #getInstance()}.
	 */
	private EIMManagerDate() {
		// Nothing to do, use #getInstance()
	}

	/**
	 * @param pattern
	 * @return A copy of the cached format for the pattern, created on first use
	 */
	private SimpleDateFormat getFormat(final String pattern) {
		// One cached SimpleDateFormat per pattern; each caller gets its own copy. Lookup and insert happen under
		// the cache lock, so one pattern never gets two entries.
		SimpleDateFormat format;
		synchronized (formatCache) {
			format = formatCache.get(pattern);
			if (null == format) {
				format = new SimpleDateFormat(pattern);
				formatCache.put(pattern, format);
			}
			format = (SimpleDateFormat) format.clone();
		}
		return format;
	}

	/**
	 * Returns the current time represented as {@link Date}
	 * 
	 * @return Current time
	 */
	public Date getNow() {
		return new Date();
	}

	/**
	 * Returns the given date unchanged, no timezone conversion is applied.
	 * 
	 * @param date
	 *            A date represented as Date object
	 * @return The same date
	 */
	public Date getLocal(Date date) {
		return date;
	}

	/**
	 * @param prevTime
	 *            it could be in the future
	 * @return Milliseconds since prevTime, 0 if prevTime is in the future
	 */
	public long getDeltaFromNow(Date prevTime) {
		Date now = getNow();
		// Positive when prevTime is in the past. A future prevTime is logged and clamped to 0, so
		// callers never get a negative delta.
		long delta = now.getTime() - prevTime.getTime();
		if (0 > delta) {
			EIMLogger
					.getInstance()
					.traceWarn(
							EIMLogger.LogModule.GLOBAL,
							"Time in feature: " + formatDate(prevTime)
									+ "; now: " + formatDate(now));
			delta = 0;
		}
		return delta;
	}

	/**
	 * @param delta
	 *            positive delta gives a date in the past; negative is
	 *            treated as 0
	 * @return
	 */
	public Date getDateWithDeltaFromNow(long delta) {
		Date now = getNow();
		// A negative delta would give a future date. It is logged and treated as 0, which returns
		// the current time.
		if (0 > delta) {
			EIMLogger
					.getInstance()
					.traceWarn(
							EIMLogger.LogModule.GLOBAL,
							"Negative delta: " + delta + "; now: "
									+ formatDate(now));
			delta = 0;
		}
		if (0 == delta)
			return now;
		// Example: delta 60000 gives the time one minute ago.
		Date dt = new Date(now.getTime() - delta); // Date in the past
		return dt;
	}

	/**
	 * Used {@link #DEFAULT_PATTERN}
	 * 
	 * @param date
	 * @return the date as String with pattern {@link #DEFAULT_PATTERN}
	 * @throws NullPointerException
	 */
	public String formatDate(Date date) throws NullPointerException {
		return formatDate(date, DEFAULT_PATTERN);
	}

	/**
	 * @param date
	 * @param pattern
	 * @return The date as String
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public final String formatDate(final Date date, final String pattern)
			throws NullPointerException, IllegalArgumentException {
		if (null == date)
			throw new NullPointerException("date");
		if (null == pattern)
			throw new NullPointerException("pattern");
		return getFormat(pattern).format(date);
	}

	/**
	 * Formats current time to String in format {@link #DEFAULT_PATTERN}
	 * 
	 * @return current time formated to String
	 */
	public String formatDate() {
		return formatDate(getNow(), DEFAULT_PATTERN);
	}

	/**
	 * Uses {@link #getFormat(String)}
	 * 
	 * @param pattern
	 * @return The formated string
	 */
	public String formatDate(String pattern) {
		return formatDate(getNow(), pattern);
	}

	/**
	 * Use pattern {@link #FORMAT_DAY_MONTH_YEAR}
	 * 
	 * @see #formatDate(Date, String)
	 * @param date
	 * @return day_month_year
	 */
	public String formatDayMonthYear(Date date) {
		return formatDate(date, FORMAT_DAY_MONTH_YEAR);
	}

	/**
	 * Use pattern {@link #FORMAT_DAY_MONTH_YEAR}
	 * 
	 * @see #parseDate(String, String)
	 * @param str
	 * @return Date in day month year format
	 * @throws ParseException
	 */
	public Date parseDayMonthYear(String str) throws ParseException {
		return parseDate(str, FORMAT_DAY_MONTH_YEAR);
	}

	/**
	 * Uses {@link #getFormat(String)}
	 * 
	 * @param str
	 *            the date as String
	 * @param pattern
	 *            the pattern in which the String is saved
	 * @return the date
	 * @throws ParseException
	 */
	public Date parseDate(String str, String pattern) throws ParseException {
		SimpleDateFormat format = getFormat(pattern);
		// Strict parsing, so out-of-range fields such as day 32 raise ParseException instead of
		// rolling over. The flag applies only to this caller's copy of the format.
		format.setLenient(false);

		Date d = format.parse(str);
		// Round-trip check. The input must equal its re-formatted form, so "1.2.2010" is rejected
		// for dd.MM.yyyy while "01.02.2010" is accepted. Trailing text that parse would ignore is
		// rejected too.
		String formated = format.format(d);
		if (false == formated.equals(str))
			throw new ParseException("Invalid format date: " + str, 0);

		return d;
	}

	/**
	 * @param date
	 *            Time
	 * @return {@link Calendar}
	 */
	public final Calendar getCalendar(Date date) {
		if (null == date)
			throw new NullPointerException("date");
		// Uses the default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * @param date
	 * @param calendarField
	 *            «Calendar.XXX » field
	 * @return Integer value of field XXX
	 */
	public final int getDateField(Date date, int calendarField) {
		Calendar calendar = getCalendar(date);
		return calendar.get(calendarField);
	}

	public final String getDateFieldAsString(Date date, int calendarField) {
		return String.valueOf(getDateField(date, calendarField));
	}

	/**
	 * Weak keys mean an entry can be dropped once its pattern string is unreferenced elsewhere. It
	 * is then created again on next use.
	 */
	private final WeakHashMap<String, SimpleDateFormat> formatCache = new WeakHashMap<String, SimpleDateFormat>();

	private static final EIMManagerDate INSTANCE = new EIMManagerDate();
}
