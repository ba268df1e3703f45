package com.zalrelix.commonutil.lang.date;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class DateFormatUtilIsoTest {
	@Test
	public void isoTextRoundTripsAndFormatsAreTriedInOrder() throws Exception {
		final Date date = new Date(1614858896000L);
		assertEquals(date, DateFormatUtil.parseISO8601(DateFormatUtil.formatISO8601DateNoMs(date)));
		assertEquals("2021-03-04", DateFormatUtil.formatISO8601DateNoHours(DateFormatUtil.parseISO8601("2021-03-04")));

		final Date parsed = DateFormatUtil.parse("04.03.2021", Arrays.asList(DateFormatUtil.PATTERN_YMDHMSS, DateFormatUtil.PATTERN_DMY));
		assertEquals("04.03.2021", DateFormatUtil.formatDate(parsed.getTime(), DateFormatUtil.PATTERN_DMY));
	}

	@Test(expected = ParseException.class)
	public void nonNumericFieldIsAParseError() throws Exception {
		DateFormatUtil.parseISO8601("2021-03-04T10:00*01");
	}
}
