package qnext.external.services.common.http;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Part;

/**
 * An HTTP request that reached a service, with the accessors its web server reads; and tests on
 * HTTP requests.
 */
public class RequestUtil
{
	protected final HTTPConnect connect;
	/** The fields of a multipart body by name (a String, or a Part for a file), once read. */
	private Hashtable fields;

	public RequestUtil(HTTPConnect connect)
	{
		this.connect = connect;
	}

	public HTTPConnect getConnection()
	{
		return connect;
	}

	/**
	 * The decoded path of the requested URL (without its query).
	 */
	public String getUrl()
	{
		return connect.request.getResource();
	}

	public String getPath()
	{
		return getUrl();
	}

	/**
	 * The value of a query or form parameter, or null.
	 */
	public String getParameter(String name)
	{
		return connect.request.getParam(name);
	}

	/**
	 * The name of the script function that a JSONP answer calls (parameter "callback").
	 */
	public String getCallback()
	{
		return getParameter("callback");
	}

	/**
	 * A parameter read as a flag: "true" or "false" in any case, else a number (not 0 is true).
	 *
	 * @throws IllegalStateException when the request has no such parameter
	 * @throws NumberFormatException when the value is neither
	 */
	public boolean getBoolean(String name)
	{
		String value = getParameter(name);
		if (null == value)
			throw new IllegalStateException("No parameter " + name);
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return 0 != Integer.parseInt(value.trim());
	}

	/**
	 * A field of the request: of a multipart/form-data body, the text of the part of that name,
	 * or the Part itself when it is a file (its bytes lie in getBody()); else the parameter.
	 * Null when there is none.
	 */
	public <T> T getField(String name)
	{
		if (!connect.request.isMultipart())
			return (T) getParameter(name);
		if (null == fields)
			fields = readFields();
		return (T) fields.get(name);
	}

	/**
	 * Splits the multipart body at its boundary into its parts.
	 */
	private Hashtable readFields()
	{
		Hashtable result = new Hashtable();
		byte[] body = getBody();
		String boundary = headerAttribute(connect.request.getHeader("Content-Type"), "boundary");
		if (null == body || null == boundary)
			return result;
		String text;
		try
		{
			text = new String(body, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
		String delimiter = "--" + boundary;
		int at = text.indexOf(delimiter);
		while (at >= 0)
		{
			int headStart = at + delimiter.length();
			if (text.startsWith("--", headStart))
				break;
			int headEnd = text.indexOf("\r\n\r\n", headStart);
			if (headEnd < 0)
				break;
			int contentStart = headEnd + 4;
			int next = text.indexOf("\r\n" + delimiter, contentStart);
			if (next < 0)
				break;
			String disposition = null;
			String type = null;
			String[] lines = text.substring(headStart, headEnd).split("\r\n");
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i].trim();
				if (line.toLowerCase().startsWith("content-disposition:"))
					disposition = line;
				else if (line.toLowerCase().startsWith("content-type:"))
					type = line.substring("content-type:".length()).trim();
			}
			String name = headerAttribute(disposition, "name");
			if (null != name)
			{
				String filename = headerAttribute(disposition, "filename");
				if (null != filename)
					result.put(name, new Part(name, filename, (null == type) ? "application/octet-stream" : type, contentStart, next - contentStart));
				else
					result.put(name, utf8(body, contentStart, next - contentStart));
			}
			at = next + 2;
		}
		return result;
	}

	private static String utf8(byte[] bytes, int start, int length)
	{
		try
		{
			return new String(bytes, start, length, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * The value of an attribute (name=value or name="value") of a header value, or null.
	 */
	private static String headerAttribute(String header, String attribute)
	{
		if (null == header)
			return null;
		String[] items = header.split(";");
		for (int i = 1; i < items.length; i++)
		{
			String item = items[i].trim();
			int eq = item.indexOf('=');
			if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(attribute))
			{
				String value = item.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	/**
	 * The body of the request (e.g. an upload), or null.
	 */
	public byte[] getBody()
	{
		return connect.request.getBinaryQuery();
	}

	/**
	 * Whether the answer may be cached: a GET request that does not ask for a fresh copy
	 * (no "no-cache" in its Cache-Control or Pragma headers).
	 */
	public static boolean isCacheable(HTTPConnect connect)
	{
		String method = connect.request.getMethod();
		if (null != method && !method.equalsIgnoreCase("GET"))
		{
			return false;
		}
		return !asksNoCache(connect.request.getHeader("Cache-Control")) && !asksNoCache(connect.request.getHeader("Pragma"));
	}

	private static boolean asksNoCache(String header)
	{
		return (null != header) && (header.toLowerCase().indexOf("no-cache") >= 0 || header.toLowerCase().indexOf("no-store") >= 0);
	}
}
