/*
 * Turns timestamp strings into Date values. It first tries ISO 8601 through DateFormatUtil and, on
 * a ParseException, falls back to parseColonDate.
 */
package com.zalrelix.eim.service.xmpp.util;

import com.zalrelix.commonutil.lang.date.DateFormatUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateParser {

	public static Date parseDate(String dateString) {
		try {
			return DateFormatUtil.parseISO8601(dateString);
		} catch (ParseException ex) {
			// fall back to the compact yyyyMMddTHH:mm:ss form
			return parseColonDate(dateString);
		}
	}
	
	/**
	 * Splits on '-' into year, month and day; the last character is dropped from the day piece,
	 * and the fourth piece is read as hour:minute:second.
	 */
	private static Date parseDashedDate(String dateString) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		String[] dateArr = dateString.split("-");
		if (dateArr[0] != null) {
			year = Integer.parseInt(dateArr[0]);
		}
		if (dateArr[1] != null) {
			// Calendar months start at zero, so a month of 1 becomes 0 (January).
			month = Integer.parseInt(dateArr[1]) - 1;
		}
		if (dateArr[2] != null) {
			day = Integer.parseInt(dateArr[2].substring(0, dateArr[2].length() - 1));
		}
		if (dateArr[3] != null) {
			String[] time = dateArr[3].split(":");
			if (time[0] != null) {
				hour = Integer.parseInt(time[0]);
			}
			if (time[1] != null) {
				minute = Integer.parseInt(time[1]);
			}
			if (time[2] != null) {
				second = Integer.parseInt(time[2]);
			}
		}

		// A new GregorianCalendar starts at the current time in the default zone; set does not
		// clear MILLISECOND, so the current millisecond is carried into the result.
		Calendar cal = new GregorianCalendar();
		cal.set(year, month, day, hour, minute, second);
		// the fields were read as local time; shift by the zone offset
		int timeZoneOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		return new Date(cal.getTimeInMillis() + timeZoneOffset);
	}
	
	
	private static Date parseColonDate(String dateString) {
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		// The first piece must hold the pattern yyyyMMddTHH: year at 0-3, month at 4-5, day at
		// 6-7, a skipped separator at 8 and the hour at 9-10.
		String[] dateArr = dateString.split(":");
		if (dateArr[0] != null) {
			// Date and hour are read only when the first piece is exactly 11 characters; otherwise
			// they stay 0 and only minute and second are set.
			if (dateArr[0].length() == 11) {
				year = Integer.parseInt(dateArr[0].substring(0, 4));
				month = Integer.parseInt(dateArr[0].substring(4, 6)) - 1;
				day = Integer.parseInt(dateArr[0].substring(6, 8));
				hour = Integer.parseInt(dateArr[0].substring(9, 11));
			}
			if (dateArr[1] != null) {
				minute = Integer.parseInt(dateArr[1]);
			}
			if (dateArr[2] != null) {
				second = Integer.parseInt(dateArr[2]);
			}
		}

		Calendar cal = new GregorianCalendar();
		cal.set(year, month, day, hour, minute, second);
		// the fields were read as local time; shift by the zone offset
		int timeZoneOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		return new Date(cal.getTimeInMillis() + timeZoneOffset);
	}
}
