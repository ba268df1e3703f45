package qnext.external.services.common.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import qnext.external.services.common.web.ResponseHandler;

/**
 * Dates in HTTP headers; and, as a ResponseHandler, the base of the services' own answers.
 */
public class DateUtil extends ResponseHandler
{
	public DateUtil(int code, Object data)
	{
		super(code, data);
	}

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
