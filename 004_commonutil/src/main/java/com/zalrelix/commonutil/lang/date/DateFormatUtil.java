package com.zalrelix.commonutil.lang.date;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * It is common place for static methods to getor work with java.util.DateFormat.
 * This class contains caching instances to fast access format method.
 * The cached instances are shared by formatting and parsing.
 * */
public final class DateFormatUtil {

	/** RFC 1123 date pattern. */
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss z";

	/** RFC 1036 date pattern. */
	public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss z";

	/** Date time format with milliseconds = dd.MM.yyyy HH:mm:ss:SSS */
	public static final String PATTERN_DMYHMSS_TZ = "dd.MM.yyyy HH:mm:ss:SSS z";
	/** Date time format with milliseconds = yyyy.MM.dd HH:mm:ss:SSS */
	public static final String PATTERN_YMDHMSS_TZ = "yyyy.MM.dd HH:mm:ss:SSS z";
	/** Date format = dd.MM.yyyy */
	public static final String PATTERN_DMY = "dd.MM.yyyy";
	/** Date format = yyyyMMdd_HHmmssSSS */
	public static final String PATTERN_YMDHMSS = "yyyyMMdd_HHmmssSSS";

	/** Cache to make format faster.
	 *  The key is pattern, value is soft reference to format. */
	private final static Map<String, SoftReference<SimpleDateFormat>> FORMAT_CACHE = new HashMap<String, SoftReference<SimpleDateFormat>>(4);

	/** utility static class. */
	private DateFormatUtil() {
		// nothing = static
	}

	/**
	 * Format date to string.
	 *
	 * @param timeMS date to print
	 * @param pattern pattern for java.text.SimpleDateFormat
	 * @return formated string
	 */
	public static final String formatDate(final long timeMS, final String pattern) {
		// timeMS is milliseconds since the epoch, as java.util.Date expects.
		return formatDate(new Date(timeMS), pattern);
	}
	/**
	 * Format date to string.
	 *
	 * @param date date to print
	 * @param pattern pattern for java.text.SimpleDateFormat
	 * @return formated string
	 *
	 * @throws NullPointerException if any parameter is null
	 * @throws IllegalArgumentException if pattern is not valid
	 */
	public static final String formatDate(
		final Date date,
		final String pattern)
			throws NullPointerException, IllegalArgumentException {
		// Checked before cachedFormat, because a HashMap would accept a null pattern as a key.
		if (null == date) {
			throw new NullPointerException("date");
		}
		if (null == pattern) {
			throw new NullPointerException("pattern");
		}
		return cachedFormat(pattern).format(date);
	}

	/**
	 * Converting Date to a string representation used in the HTTP-Headers, using a simple format (PATTERN_RFC1123).
	 * The value of the date is always expressed in GMT.
	 *
	 * @param date Date to be formated
	 * @return formated date
	 */
	public static String formatDateHttp(Date date) {
		return formatDate(date, PATTERN_RFC1123);
	}

	/**
	 * Method search SoftReference into cache. If exists then checks content
	 * on SimpleDateFormat instance. If it null or there is no value for the key,
	 * then creates new instance. Method returns instance of SimpleDateFormat.
	 *
	 * @param pattern
	 * */
	private static final SimpleDateFormat cachedFormat(
		final String pattern) {
		SimpleDateFormat format = null;
		// The lock guards the HashMap lookup and insert; each caller gets its own copy of the
		// format to use after the lock is released.
		synchronized (FORMAT_CACHE) {
			SoftReference<SimpleDateFormat> softReference = FORMAT_CACHE.get(pattern);
			if (null != softReference) {
				// The collector may clear a soft reference under memory pressure; get() then
				// returns null and a new format is built below.
				format = softReference.get();
			}
			if (null == format) {
				// Locale.US keeps day and month names in English as the RFC patterns need, and the
				// GMT zone below applies to every caller. An invalid pattern throws
				// IllegalArgumentException here, before anything is cached.
				format = new SimpleDateFormat(pattern, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				softReference = new SoftReference<SimpleDateFormat>(format);
				FORMAT_CACHE.put(pattern, softReference);
			}
			return (SimpleDateFormat) format.clone();
		}
	}

	/**
	 * Parses a string with the given date format pattern.
	 *
	 * @param date date to be parser
	 * @param dateFormat defines the format of the date string
	 * @return Date
	 * @throws ParseException if date doesn't match format
	 */
	public static Date parse(String date, String dateFormat) throws ParseException {
		// No null checks here, unlike formatDate.
		final SimpleDateFormat format = cachedFormat(dateFormat);
		return format.parse(date);
	}

	/**
	 * This method iterates over the input list and tries to parse
	 * the date with all the passed String patterns.
	 *
	 * @param date String containing date to be parsed
	 * @param dateFormats List containing String patterns
	 * @return Date object parsed from String input
	 * @throws ParseException the last parse error if no pattern matches
	 * */
	public static Date parse(String date, List<String> dateFormats) throws ParseException {
		ParseException exc = null;
		// Patterns are tried in list order and the first success wins.
		// SimpleDateFormat.parse(String) may stop before the end of the text, so a looser pattern
		// placed first can accept input that a later one would read fully.
		for (String format : dateFormats) {
			final SimpleDateFormat simpleFormat = cachedFormat(format);
			try {
				return simpleFormat.parse(date);
			} catch (ParseException e) {
				exc = e;
			}
		}
		// An empty list leaves exc null, and throwing null raises NullPointerException.
		throw exc;
	}

	/**
	 * Three outcomes: true on the expected token, false when input is exhausted, and
	 * ParseException when a different token is next.
	 */
	private static boolean expectToken(StringTokenizer tokenizer, String expectedToken) throws ParseException {
		try {
			if (!tokenizer.nextToken().equals(expectedToken)) {
				throw new ParseException("Missing [" + expectedToken + "]", 0);
			}
			return true;
		} catch (NoSuchElementException e) {
			return false;
		}
	}

	/** Parse a ISO8601 string and return a calendar object
	 * (the RFC 3339 profile of ISO8601, except for
	 * the ABNF for fullyear, and hour) */
	private static Calendar parseCalendar(String iso8601) throws ParseException {
		// returnDelims is true, so separators come back as tokens and can be checked. Example:
		// "12:34.5" yields "12", ":", "34", ".", "5".
		StringTokenizer tokenizer = new StringTokenizer(iso8601, "-T:.+Z", true);
		Calendar calendar = new GregorianCalendar();
		// Cleared so that unparsed fields keep Calendar defaults instead of the current time. The
		// calendar uses the default time zone.
		calendar.clear();
		try {
			// Empty input returns the cleared calendar unchanged.
			if (!tokenizer.hasMoreTokens()) {
				return calendar;
			}
			// Each early return keeps only the fields parsed so far. A missing month or day keeps
			// its cleared default.
			calendar.set(Calendar.YEAR, Integer.parseInt(tokenizer.nextToken())); // YEAR
			if (!expectToken(tokenizer, "-") || !tokenizer.hasMoreTokens()) {
				return calendar;
			}
			// Calendar months are 0-based, so "01" becomes 0.
			calendar.set(Calendar.MONTH, Integer.parseInt(tokenizer.nextToken()) - 1); // MONTH
			if (!expectToken(tokenizer, "-") || !tokenizer.hasMoreTokens()) {
				return calendar;
			}
			calendar.set(Calendar.DATE, Integer.parseInt(tokenizer.nextToken())); // DATE
			// Date-only input gets midnight set explicitly.
			if (!expectToken(tokenizer, "T") || !tokenizer.hasMoreTokens()) {
				calendar.set(Calendar.HOUR_OF_DAY, 0); // HOUR
				calendar.set(Calendar.MINUTE, 0); // MINUTE
				calendar.set(Calendar.SECOND, 0); // SECONDS
				calendar.set(Calendar.MILLISECOND, 0); // MILLISECONDS
				return calendar;
			}
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokenizer.nextToken())); // HOUR
			if (!expectToken(tokenizer, ":") || !tokenizer.hasMoreTokens()) {
				calendar.set(Calendar.MINUTE, 0); // MINUTE
				calendar.set(Calendar.SECOND, 0); // SECONDS
				calendar.set(Calendar.MILLISECOND, 0); // MILLISECONDS
				return calendar;
			}
			calendar.set(Calendar.MINUTE, Integer.parseInt(tokenizer.nextToken())); // MINUTE
			if (!tokenizer.hasMoreTokens()) {
				return calendar;
			}

			// Finally - either a : or a Z or + - or . is expected
			String token = tokenizer.nextToken();
			if (token.equals(":")) { // SECONDS
				if (!tokenizer.hasMoreTokens()) {
					throw new ParseException("No secondes specified", 0);
				}
				calendar.set(Calendar.SECOND, Integer.parseInt(tokenizer.nextToken()));
				if (!tokenizer.hasMoreTokens()) {
					return calendar;
				}
				token = tokenizer.nextToken();
				if (token.equals(".")) { // NANOSECONDS
					if (!tokenizer.hasMoreTokens()) {
						throw new ParseException("No milliseconds specified", 0);
					}
					String nanoSeconds = tokenizer.nextToken();
					// Right-padding scales the fraction to milliseconds: ".5" gives 500 ms, ".05"
					// gives 50 ms.
					while (nanoSeconds.length() < 3) {
						nanoSeconds = nanoSeconds + "0";
					}
					// digits after the milliseconds are ignored
					calendar.set(Calendar.MILLISECOND, Integer.parseInt(nanoSeconds.substring(0, 3)));
					if (!tokenizer.hasMoreTokens()) {
						return calendar;
					}
					token = tokenizer.nextToken();
				} else {
					calendar.set(Calendar.MILLISECOND, 0);
				}
			} else {
				// no seconds
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
			}
			// The zone designator gives the fields' offset from UTC: "Z" none, "+hh:mm" ahead of it.
			if (token.equals("Z")) { // TIMEZONE
				calendar.set(Calendar.ZONE_OFFSET, 0);
				calendar.set(Calendar.DST_OFFSET, 0);
				return calendar;
			} else if (token.equals("+") || token.equals("-")) {
				boolean plus = token.equals("+");
				if (!tokenizer.hasMoreTokens()) {
					throw new ParseException("Missing hour field", 0);
				}
				int hours = Integer.parseInt(tokenizer.nextToken());
				int minutes = 0;
				// A signed offset must have both parts, as "hh:mm"; a bare hour is rejected.
				if (!expectToken(tokenizer, ":") || !tokenizer.hasMoreTokens()) {
					throw new ParseException("Missing minute field", 0);
				}
				minutes = Integer.parseInt(tokenizer.nextToken());
				int offset = (hours * 60 + minutes) * 60000;
				calendar.set(Calendar.ZONE_OFFSET, plus ? offset : -offset);
				calendar.set(Calendar.DST_OFFSET, 0);
			} else {
				throw new ParseException("only Z, + or - allowed", 0);
			}
		} catch (NumberFormatException e) {
			// Any non-numeric token surfaces as ParseException carrying the NumberFormatException
			// text.
			throw new ParseException("[" + e.getMessage() + "] is not an integer", 0);
		}
		return calendar;
	}

	public static Date parseISO8601(String iso8601) throws ParseException {
		Calendar calendar = parseCalendar(iso8601);
		return calendar.getTime();
	}

	/**
	 * Pads only 0 to 9: 7 becomes "07", while 123 and -5 are returned unchanged.
	 */
	private static String twoDigits(int n) {
		if (n >= 0 && n < 10) return "0" + String.valueOf(n);
		else return String.valueOf(n);
	}

	public static String formatISO8601Date(Date date) {
		// Written in UTC, as the "Z" at its end says.
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTime(date);
		StringBuffer result = formatDatePart(calendar);
		result.append( "T" );
		result.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
		result.append(":");
		result.append(twoDigits(calendar.get(Calendar.MINUTE)));
		result.append(":");
		result.append(twoDigits(calendar.get(Calendar.SECOND)));
		result.append(".");
		// Dividing by 10 leaves two digits: 456 ms is written as "45".
		result.append(twoDigits(calendar.get(Calendar.MILLISECOND) / 10));
		result.append("Z");
		return result.toString();
	}

	public static String formatISO8601DateNoMs(Date date) {
		// Written in UTC, as the "Z" at its end says.
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTime(date);
		StringBuffer result = formatDatePart(calendar);
		result.append( "T" );
		result.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
		result.append(":");
		result.append(twoDigits(calendar.get(Calendar.MINUTE)));
		result.append(":");
		result.append(twoDigits(calendar.get(Calendar.SECOND)));
		result.append("Z");
		return result.toString();
	}

	public static String formatISO8601DateNoHours(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return formatDatePart(calendar).toString();
	}

	private static StringBuffer formatDatePart(Calendar calendar) {
		StringBuffer result = new StringBuffer();
		// The year is appended without padding.
		result.append(calendar.get(Calendar.YEAR));
		result.append("-");
		result.append(twoDigits(calendar.get(Calendar.MONTH) + 1));
		result.append("-");
		result.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
		return result;
	}

}
