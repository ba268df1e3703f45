package qnext.external.services.common.http;

import qnext.client.http.HTTPConnect;

/**
 * Tests on HTTP requests.
 */
public class RequestUtil
{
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
