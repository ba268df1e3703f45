/*
 * Converts and resolves URLs. toBaseString keeps only protocol, host, an explicit port and path,
 * and normalize reparses that string, so query and fragment are dropped.
 */
package com.zalrelix.eim.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtil
{
	private UrlUtil() { /* empty */ }
	
	public static String toBaseString(URL url)
		throws NullPointerException
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append(url.getProtocol());
		sb.append("://");
		sb.append(url.getHost());
		// getPort is -1 when the URL names no port, and then no port is written.
		if (url.getPort() != -1)
			sb.append(':').append(url.getPort());
		sb.append(url.getPath());
		return sb.toString();
	}
	
	public static URL normalize(URL url)
	{
		return toUrl(toBaseString(url));
	}
	
	public static final URL toUrl(String urlString) throws IllegalStateException
	{
		try
		{
			return new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			// toUrl wraps failures in an unchecked exception, while resolve lets
			// MalformedURLException through.
			throw new IllegalStateException("Cannot create url from string " + urlString, e);
		}
	}
	
	public static URL resolve(String urlSpec, String urlBase)
		throws MalformedURLException
	{
		if (null == urlSpec || 0 == urlSpec.length())
			throw new IllegalArgumentException("Empty url string");

		String urlResolved = urlSpec;
		if (false == urlSpec.startsWith("http"))
		{
			if (null == urlBase || 0 == urlBase.length())
				throw new IllegalArgumentException("Empty urlBase string");

			if (false == urlSpec.startsWith("/") && false == urlBase.endsWith("/"))
			{
				// Insert the missing "/" between base and spec
				urlResolved = urlBase + '/' + urlSpec;
			}
			else
			{
				urlResolved = urlBase + urlSpec;
			}
		}

		return new URL(urlResolved);
	}
}
