package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentInSimple;

import java.awt.MediaTracker;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * HTTP exchanges of the account registrations: the web pages of the sign-up services are
 * requested through the HTTP client of the comm library.
 */
public final class RegisterHttpUtil
{
	private static final Pattern CHARSET_PATTERN = Pattern.compile("charset\\s*=\\s*\"?([\\w\\-.:]+)", Pattern.CASE_INSENSITIVE);
	private static final String CHARSET_DEFAULT = "UTF-8";

	private RegisterHttpUtil()
	{
	}

	/**
	 * Connection properties to reach the host of the URL, the port defaulting to the one of its
	 * protocol.
	 */
	public static IPropertiesConnection createConnection(URL url, int timeOutMs, ProxyEx proxy)
	{
		if (null == url)
			throw new NullPointerException("url");
		final int port = (-1 == url.getPort()) ? url.getDefaultPort() : url.getPort();
		return new PropertiesConnection(url.getHost(), port, timeOutMs, proxy);
	}

	/**
	 * Sends the request and reads the whole response.
	 *
	 * @param closeConnection the connection of the client is closed once the response is read
	 * @throws EIMExceptionRegisterAccount with HttpServer if the server does not answer with a
	 *             success status
	 */
	public static IHttpResponseClient execute(IHttpClient client, IHttpRequestClient request, boolean closeConnection)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		if (null == client)
			throw new NullPointerException("client");
		if (null == request)
			throw new NullPointerException("request");
		final IHttpResponseClient response;
		try
		{
			response = client.execute(request);
		}
		finally
		{
			if (closeConnection)
				client.closeConnection();
		}
		final int status = response.getStatusCode();
		if ((status < 200) || (status >= 300))
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.HttpServer,
				"HTTP " + status + " " + response.getStatusMessage() + " from " + request.getUrl());
		}
		return response;
	}

	/**
	 * The response of a sign-up service: its content, read at once, and its cookies.
	 */
	public static class HttpResponseData
	{
		private final URL url;
		private final byte[] content;
		private final String contentType;
		private final Collection<Cookie> cookies;

		public HttpResponseData(IHttpResponseClient response)
		{
			this(response.getUrl(), readContent(response), response.getHeader("Content-Type"), response.getCookies());
		}

		public HttpResponseData(URL url, byte[] content, String contentType, Collection<Cookie> cookies)
		{
			if (null == content)
				throw new NullPointerException("content");
			this.url = url;
			this.content = content;
			this.contentType = contentType;
			this.cookies = (null == cookies) ? Collections.<Cookie>emptyList() : new ArrayList<Cookie>(cookies);
		}

		private static byte[] readContent(IHttpResponseClient response)
		{
			IHttpContentIn contentIn = response.getContentIn();
			if (contentIn instanceof IHttpContentInSimple)
			{
				byte[] bytes = ((IHttpContentInSimple)contentIn).getAsBytes();
				if (null != bytes)
					return bytes;
			}
			return new byte[0];
		}

		public final URL getUrl()
		{
			return url;
		}

		public final byte[] getContent()
		{
			return content.clone();
		}

		public final String getContentType()
		{
			return contentType;
		}

		/**
		 * The cookies the server set with this response; an empty collection if none.
		 */
		public final Collection<Cookie> getCookies()
		{
			return Collections.unmodifiableCollection(cookies);
		}

		/**
		 * The content as text, decoded with the charset of the Content-Type (UTF-8 if none is
		 * given or it is not supported).
		 */
		public final String getBody()
		{
			String charset = CHARSET_DEFAULT;
			if (null != contentType)
			{
				Matcher matcher = CHARSET_PATTERN.matcher(contentType);
				if (matcher.find())
					charset = matcher.group(1);
			}
			try
			{
				return new String(content, charset);
			}
			catch (UnsupportedEncodingException e)
			{
				return new String(content, java.nio.charset.StandardCharsets.UTF_8);
			}
		}

		/**
		 * The content as an image, such as a captcha.
		 *
		 * @throws EIMExceptionRegisterAccount with RegistrationFormat if it is not an image
		 */
		public final Icon getImage() throws EIMExceptionRegisterAccount
		{
			ImageIcon icon = new ImageIcon(content);
			if ((MediaTracker.COMPLETE != icon.getImageLoadStatus()) || (icon.getIconWidth() <= 0))
			{
				throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat,
					"Response is not an image: " + contentType + " from " + url);
			}
			return icon;
		}

		@Override
		public String toString()
		{
			return url + " [" + contentType + ", " + content.length + " bytes, " + cookies.size() + " cookies]";
		}
	}
}
