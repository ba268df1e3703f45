/*
 * Base for X509 trust managers that holds an optional target host and decides whether it falls in
 * a configured set of trusted domains. A static initializer fixes the default trust store to the
 * JRE's lib/security/cacerts file of type jks. It also compiles each TrustedDomains entry from the
 * logger's configuration into a regex. A null entry list yields no patterns, so then no host
 * matches. Subclasses call isTrustedHost after construction.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.ILogger;

import java.io.File;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

abstract class AbstractTrustManager implements X509TrustManager
	{

	protected final static ILogger logger = CommLogger.getLogger();
	protected static final String sslProtocol = "SSL";
	protected static final boolean logInfo = logger.canLogInfo(sslProtocol);

	public static final String trustStorePath;

	public static final String trustStoreType;

	public static final String trustStorePassword;

	protected static String[] trustedDomains;

	private static Pattern[] trustedDomainPatterns;

	static
		{
		String[] regex = null;
		String jre = System.getProperty("java.home");
		StringBuilder builder = new StringBuilder();
		builder.append(jre).append(File.separator).append("lib").append(File.separator).append("security").append(
		    File.separator).append("cacerts");
		trustStorePath = builder.toString();
		trustStoreType = "jks";
		trustStorePassword = "changeit";

		trustedDomains = logger.getTagArrayString("TrustedDomains", regex);
		if (trustedDomains != null)
			{
			trustedDomainPatterns = new Pattern[trustedDomains.length];
			for (int i = 0; i < trustedDomains.length; i++)
				{
				// An entry that is not a valid regex makes Pattern.compile throw during class
				// initialization.
				trustedDomainPatterns[i] = Pattern.compile(trustedDomains[i]);
				}
			}
		else
			{
			trustedDomainPatterns = new Pattern[0];
			}
		}

	protected final String host;

	/**
	 * Uses matches(), so a pattern must cover the whole host: .*\.example\.com accepts
	 * a.example.com but not example.com.
	 */
	protected static boolean matchesTrustedDomain(String host)
		{
		boolean found = false;
		for (int i = 0; i < trustedDomainPatterns.length; i++)
			{
			Pattern pattern = trustedDomainPatterns[i];

			if (pattern.matcher(host).matches())
				{
				found = true;
				break;
				}
			}

		return found;
		}

	public AbstractTrustManager()
		{
		this(null);
		}

	public AbstractTrustManager(String host)
		{
		this.host = host;
		}

	protected boolean isTrustedHost()
		{
		// A null host is never trusted.
		return host != null && matchesTrustedDomain(host);
		}

	}
