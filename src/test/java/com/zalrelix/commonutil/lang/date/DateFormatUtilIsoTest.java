/*
 * Checks DateFormatUtil's ISO 8601 parsing and formatting, and a parse that tries a list of
 * patterns. It also checks that zone offsets and the Z suffix are handled against UTC when the
 * default zone is not UTC. The default zone is global JVM state, so the test changes it and always
 * restores it.
 */
package com.zalrelix.commonutil.lang.date;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateFormatUtilIsoTest {
	@Test
	public void isoTextRoundTripsAndFormatsAreTriedInOrder() throws Exception {
		final Date date = new Date(1614858896000L);
		// The instant has whole seconds, so the form without milliseconds round-trips it exactly.
		assertEquals(date, DateFormatUtil.parseISO8601(DateFormatUtil.formatISO8601DateNoMs(date)));
		assertEquals("2021-03-04", DateFormatUtil.formatISO8601DateNoHours(DateFormatUtil.parseISO8601("2021-03-04")));

		// Patterns are tried in list order. The day.month.year text does not fit the first
		// pattern, so the second one produces the date, as the format check shows.
		final Date parsed = DateFormatUtil.parse("04.03.2021", Arrays.asList(DateFormatUtil.PATTERN_YMDHMSS, DateFormatUtil.PATTERN_DMY));
		assertEquals("04.03.2021", DateFormatUtil.formatDate(parsed.getTime(), DateFormatUtil.PATTERN_DMY));
	}

	@Test(expected = ParseException.class)
	public void nonNumericFieldIsAParseError() throws Exception {
		// A '*' where a separator or digit belongs must raise ParseException, not be skipped.
		DateFormatUtil.parseISO8601("2021-03-04T10:00*01");
	}

	/** A zone designator is the fields' offset from UTC, and the written "Z" time is UTC, whatever the local zone. */
	@Test
	public void zonesAreReadAndWrittenAgainstUtc() throws Exception {
		final TimeZone local = TimeZone.getDefault();
		// With a default zone that has a half-hour offset, any result that leaned on local time
		// would differ from UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			final long utc1345 = 1614865500000L; // 2021-03-04T13:45:00Z
			// 15:45 at +02:00 minus two hours gives 13:45 UTC.
			assertEquals(utc1345, DateFormatUtil.parseISO8601("2021-03-04T15:45:00+02:00").getTime());
			// 10:15 at -03:30 plus three and a half hours also gives 13:45, and the seconds field
			// may be left out.
			assertEquals(utc1345, DateFormatUtil.parseISO8601("2021-03-04T10:15-03:30").getTime());
			assertEquals(utc1345, DateFormatUtil.parseISO8601("2021-03-04T13:45:00Z").getTime());
			assertEquals("2021-03-04T13:45:00Z", DateFormatUtil.formatISO8601DateNoMs(new Date(utc1345)));
			// The full form writes two fraction digits, so zero milliseconds appear as .00.
			assertEquals("2021-03-04T13:45:00.00Z", DateFormatUtil.formatISO8601Date(new Date(utc1345)));
		} finally {
			// Restores the default zone for the JVM so later tests run in the zone they started
			// with.
			TimeZone.setDefault(local);
		}
	}
}
