package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.eim.account.IEIMRegisterAccount.Uid;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.FileUtils;
import com.zalrelix.eim.util.PropertyParser;
import com.zalrelix.eim.util.EIMStringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Registration of an account through the web pages of a sign-up service. Each page the user fills
 * in is built by buildPage from the page before; the pages are requested with the HTTP client of
 * the comm library, opened on the base URL of the service.
 */
public abstract class AbstractRegisterAccount extends AbstractEIMRegisterAccount
{
	/** Time out of the connections to the service, when none is given. */
	private static final int TIMEOUT_DEFAULT_MS = 60 * 1000;

	/**
	 * The response of the sign-up service.
	 */
	public static class HttpResponseData extends RegisterHttpUtil.HttpResponseData
	{
		public HttpResponseData(IHttpResponseClient response)
		{
			super(response);
		}
	}

	private final URL baseUrl;
	private PropertiesConnection connection = null;
	/** Client of the base URL, open while the registration runs. */
	protected IHttpClient httpClient = null;
	/** Cookies of the session with the service. */
	protected final Set<Cookie> cookies = new LinkedHashSet<Cookie>();

	protected AbstractRegisterAccount(Uid uid, PropertyParser properties, URL baseUrl)
	{
		super(uid, uid.getName() + " registration", properties);
		if (null == baseUrl)
			throw new NullPointerException("baseUrl");
		this.baseUrl = baseUrl;
	}

	/**
	 * Builds the next page of the registration.
	 *
	 * @param previousPage the page filled in by the user, null to get the first page
	 * @return the next page, without more pages once the account is created
	 */
	protected abstract DefaultPageRegister buildPage(IEIMPageRegister previousPage)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount;

	/**
	 * Asks the service whether the value of a key that can be validated remotely is accepted.
	 *
	 * @return null if it is, else the error
	 * @throws IllegalArgumentException if the key cannot be validated remotely
	 */
	protected <T> EIMErrorRegister validateParam(IEIMPageRegister page, EIMKeyAccount<T> key, T value)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		throw new IllegalArgumentException("This parameter cannot be validated remotely : " + key);
	}

	/**
	 * Gets a new value of an updatable key (such as a new captcha image) from the service.
	 *
	 * @throws IllegalArgumentException if the key cannot be updated remotely
	 */
	protected <T> T updateParam(IEIMPageRegister page, EIMKeyAccount<T> key)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		throw new IllegalArgumentException("This parameter cannot be updated remotely : " + key);
	}

	/**
	 * Gets a new key for a key whose choices depend on other values of the page.
	 *
	 * @throws IllegalArgumentException if the key cannot be updated remotely
	 */
	protected <T> EIMKeyAccount<T> updateParamKey(IEIMPageRegister page, EIMKeyAccount<T> key)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		throw new IllegalArgumentException("This parameter key cannot be updated remotely : " + key);
	}

	//--------------------------------------------------------------------------

	@Override
	protected PropertiesConnection createConnection()
	{
		final int port = (-1 == baseUrl.getPort()) ? baseUrl.getDefaultPort() : baseUrl.getPort();
		return new PropertiesConnection(baseUrl.getHost(), port, TIMEOUT_DEFAULT_MS, null);
	}

	@Override
	protected void connect(IPropertiesConnection connectionProperties)
	{
		synchronized (this)
		{
			connection = new PropertiesConnection(connectionProperties.getHostName(), connectionProperties.getPort(),
				connectionProperties.getTimeOutMs(), connectionProperties.getProxy());
			cookies.clear();
			if (false == hasSimulationFolder())
			{
				httpClient = FactoryHttp.createClient(connection);
			}
		}
		nextPage(null);
	}

	@Override
	protected void doRegisterPage(IEIMPageRegister page) throws IllegalStateException
	{
		if (null == connection)
			throw new IllegalStateException("Registration is not started");
		nextPage(page);
	}

	@Override
	protected void doCancel()
	{
		closeClient();
	}

	@Override
	protected <T> void onParamRegistered(IEIMPageRegister page, EIMKeyAccount<T> key, T valueFinal)
	{
		try
		{
			EIMErrorRegister result = validateParam(page, key, valueFinal);
			notifyParamValidated(page, key, valueFinal, result);
		}
		catch (Exception e)
		{
			notifyError(EIMErrorRegister.Unknown, e);
		}
	}

	@Override
	protected <T> void onParamUpdate(IEIMPageRegister page, EIMKeyAccount<T> key)
	{
		try
		{
			T value = updateParam(page, key);
			page.setParamValue(key, value);
			notifyParamUpdated(page, key, value);
		}
		catch (Exception e)
		{
			notifyError(EIMErrorRegister.Unknown, e);
		}
	}

	@Override
	protected <T> void onParamKeyUpdate(IEIMPageRegister page, EIMKeyAccount<T> key)
	{
		try
		{
			EIMKeyAccount<T> keyNew = updateParamKey(page, key);
			notifyParamKeyUpdated(page, key, keyNew);
		}
		catch (Exception e)
		{
			notifyError(EIMErrorRegister.Unknown, e);
		}
	}

	/**
	 * Builds the page following the given one and hands it to the listeners; a failure is
	 * reported to them instead, and the user may submit the page again.
	 */
	private void nextPage(IEIMPageRegister previousPage)
	{
		try
		{
			DefaultPageRegister page = buildPage(previousPage);
			if (isCancelled())
				return;
			if (false == page.hasMorePages())
			{
				// The account is created: the service is not needed anymore.
				closeClient();
			}
			notifyPageReceived(page);
		}
		catch (Exception e)
		{
			if (traceEnabled)
				EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "Page failed: " + e);
			notifyError(EIMErrorRegister.Unknown, e);
		}
	}

	private synchronized void closeClient()
	{
		if (null != httpClient)
		{
			httpClient.closeConnection();
			httpClient = null;
		}
	}

	//--------------------------------------------------------------------------

	protected final URL getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * The connection properties the registration was started with.
	 *
	 * @throws IllegalStateException before the registration is started
	 */
	protected final synchronized PropertiesConnection getConnection()
	{
		if (null == connection)
			throw new IllegalStateException("Registration is not started");
		return connection;
	}

	/**
	 * Connection properties for a host other than the base one, such as the one of a captcha.
	 */
	protected static IPropertiesConnection createConnectionProperties(URL url, int timeOutMs, ProxyEx proxy)
	{
		return RegisterHttpUtil.createConnection(url, timeOutMs, proxy);
	}

	/**
	 * Sends the request with the given client and reads its response; a copy of the content is
	 * saved in the data folder, if one is set.
	 */
	protected final HttpResponseData executeRequest(IHttpClient client, IHttpRequestClient request, boolean closeConnection)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		if (traceEnabled)
			EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CREATE_ACCOUNT, "-> " + request.getMethod() + ' ' + request.getUrl());
		HttpResponseData response = new HttpResponseData(RegisterHttpUtil.execute(client, request, closeConnection));
		if (hasDataFolder())
			saveData(".txt", response.getContent());
		return response;
	}

	/**
	 * Sends the request with a client of its own host, closed after the response.
	 */
	protected final HttpResponseData executeRequest(IHttpRequestClient request, boolean closeConnection)
		throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		PropertiesConnection properties = getConnection();
		IHttpClient client = FactoryHttp.createClient(
			createConnectionProperties(request.getUrl(), properties.getTimeOutMs(), properties.getProxy()));
		try
		{
			return executeRequest(client, request, closeConnection);
		}
		finally
		{
			if (false == closeConnection)
				client.closeConnection();
		}
	}

	//--------------------------------------------------------------------------
	// Simulation: pages and images are read from the simulation folder

	/**
	 * The saved page of the given position, "Page<position>.txt".
	 */
	protected final File loadSimulationFile(int position)
	{
		return getSimulationFile("Page" + position + ".txt");
	}

	protected final String loadSimulatedPage(int position) throws IOException
	{
		return EIMStringUtil.utf8String(FileUtils.readFile(loadSimulationFile(position)));
	}

	/**
	 * The saved captcha image, "Captcha.jpg".
	 */
	protected final Icon loadSimulatedImage() throws IOException
	{
		File file = getSimulationFile("Captcha.jpg");
		return new ImageIcon(FileUtils.readFile(file));
	}
}
