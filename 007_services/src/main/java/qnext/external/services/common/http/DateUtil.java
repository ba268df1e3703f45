package qnext.external.services.common.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in HTTP headers.
 */
public class DateUtil
{
	/**
	 * The HTTP (RFC 1123) form of a date, in GMT: "Thu, 01 Jan 1970 00:00:00 GMT".
	 */
	public static String format(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
