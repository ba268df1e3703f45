package qnext.external.services.common.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

import qnext.client.http.HTTPConnect;
import qnext.client.http.Response;

/**
 * One answer of a service's web server: a result code and its data, written to the connection by
 * write. The codes this class answers (a service's own codes map onto them):
 * <ul>
 * <li>0: text (data a String, or none)</li>
 * <li>3: an XML document (data its text)</li>
 * <li>4: a JSON(P) script (data its text)</li>
 * <li>7: binary data (data a byte[]), typed by its first bytes; no data answers 404</li>
 * <li>11: 404 Not Found</li>
 * <li>12: 403 Forbidden</li>
 * <li>14: one chunk of a chunked body (data a byte[])</li>
 * <li>15: the end of a chunked body</li>
 * <li>18: the query of a prepared download, as text (data a String)</li>
 * </ul>
 * Any other code answers 500.
 */
public class ResponseHandler
{
	private static final String CRLF = "\r\n";

	protected final int code;
	protected final Object data;

	public ResponseHandler(int code, Object data)
	{
		this.code = code;
		this.data = data;
	}

	public int getCode()
	{
		return code;
	}

	public Object getData()
	{
		return data;
	}

	/**
	 * Writes the answer of its own code; false when it could not be written.
	 */
	public boolean write(HTTPConnect connect)
	{
		return respond(connect, code);
	}

	/**
	 * Writes the answer of that code, with this handler's data.
	 */
	public boolean respond(HTTPConnect connect, int resultCode)
	{
		Response response = connect.response;
		long now = System.currentTimeMillis();
		switch (resultCode)
		{
			case 0:
				return response.send(bytesOf(data), "text/plain; charset=UTF-8", now, false);
			case 3:
				return response.send(bytesOf(data), "text/xml; charset=UTF-8", now, false);
			case 4:
				return response.send(bytesOf(data), "text/javascript; charset=UTF-8", now, false);
			case 7:
				if (!(data instanceof byte[]))
					return notFound(response);
				return response.send((byte[]) data, typeOf((byte[]) data), now, false);
			case 11:
				return notFound(response);
			case 12:
				response.out("Forbidden");
				return response.commit("HTTP/1.1 403 Forbidden", false);
			case 14:
			{
				byte[] chunk = (byte[]) data;
				if (null == chunk || 0 == chunk.length)
					return true;
				return response.send(bytesOf(Integer.toHexString(chunk.length) + CRLF)) && response.send(chunk)
					&& response.send(bytesOf(CRLF));
			}
			case 15:
				return response.send(bytesOf("0" + CRLF + CRLF));
			case 18:
				return response.send(bytesOf(data), "text/plain; charset=UTF-8", now, false);
			default:
				response.out("Unknown response " + resultCode);
				return response.commit("HTTP/1.1 500 Internal Server Error", false);
		}
	}

	private static boolean notFound(Response response)
	{
		response.out("Not found");
		return response.commit("HTTP/1.1 404 Not Found", false);
	}

	private static byte[] bytesOf(Object text)
	{
		try
		{
			return ((null == text) ? "" : text.toString()).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * The type of binary data by its first bytes (images), else application/octet-stream.
	 */
	private static String typeOf(byte[] bytes)
	{
		String type = null;
		try
		{
			type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
		}
		catch (IOException e)
		{
			// a byte array cannot fail to be read
		}
		return (null == type) ? "application/octet-stream" : type;
	}

	/**
	 * Sets the Content-Length header.
	 */
	protected void setContentLength(Response response, long length)
	{
		response.addHeader("Content-Length", String.valueOf(length));
	}

	/**
	 * The file name as the value of a Content-Disposition filename: quoted as it is when it is
	 * plain ASCII; else URL-encoded for Internet Explorer, and for other browsers an ASCII form
	 * followed by the UTF-8 form (filename*).
	 */
	protected String encodeFileName(String name, HTTPConnect connect)
	{
		boolean ascii = true;
		StringBuffer plain = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char ch = name.charAt(i);
			boolean printable = ch >= ' ' && ch < 127 && ch != '"' && ch != '\\';
			ascii = ascii && printable;
			plain.append(printable ? ch : '_');
		}
		if (ascii)
			return "\"" + name + "\"";
		String encoded;
		try
		{
			encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
		String agent = connect.request.getHeader("User-Agent");
		if (null != agent && (agent.indexOf("MSIE") >= 0 || agent.indexOf("Trident") >= 0))
			return "\"" + encoded + "\"";
		return "\"" + plain + "\"; filename*=UTF-8''" + encoded;
	}
}
