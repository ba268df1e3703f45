/*
 * Connection settings for a TLS endpoint: port, host, timeout in milliseconds and an SSLContext.
 * The context is either passed in ready-made or built from a key store file. To build it,
 * createSslContext loads the store and creates a trust manager factory and a key manager factory
 * of the same algorithm. It initializes both from that one store and hands their managers to
 * buildContext.
 */
package com.zalrelix.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslSettings
	{
	private final int port;
	private final String host;
	private final int timeoutMs;
	/**
	 * Returned by lookupIndex, which yields NONE for every input.
	 */
	public static final int NONE = -1;

	private final SSLContext sslContext;

	public SslSettings(int port, String host, int timeoutMs, SSLContext sslContext)
		{
		this.port = port;
		this.host = host;
		this.timeoutMs = timeoutMs;
		this.sslContext = sslContext;
		}

	public int getPort()
		{
		return port;
		}

	public String getHost()
		{
		return host;
		}

	public SSLContext getSslContext()
		{
		return sslContext;
		}

	public int getTimeout()
		{
		return timeoutMs;
		}

	public int lookupIndex(String theErrNumber)
		{
		return NONE;
		}

	/**
	 * Every failure while reading the store or building the context propagates from this
	 * constructor.
	 */
	public SslSettings(int port, String host, int timeoutMs, String sslProtocol, String keyStoreFileStr,
	                   String keyStoreType, char[] storePassword, String keyManagerAlgorithm, String keyManagerProvider)
	    throws IOException, NoSuchProviderException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
	    CertificateException, UnrecoverableKeyException
		{
		this.port = port;
		this.host = host;
		this.timeoutMs = timeoutMs;

		sslContext = createSslContext(sslProtocol, keyStoreFileStr, keyStoreType, storePassword, keyManagerAlgorithm,
		    keyManagerProvider);

		}

	private SSLContext createSslContext(String sslProtocol, String keyStoreFileStr, String keyStoreType,
	                                    char[] storePassword, String keyManagerAlgorithm, String keyManagerProvider)
	    throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
	    KeyManagementException, NoSuchProviderException
		{
		KeyStore keyStore;
		keyStore = KeyStore.getInstance(keyStoreType);
		// The stream is closed by try-with-resources whether or not load succeeds.
		try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFileStr))
			{
			keyStore.load(keyStoreStream, storePassword);
			}

		TrustManagerFactory trustManagerFactory;
		KeyManagerFactory keyManagerFactory;
		// A null provider falls back to the highest-priority installed provider for the algorithm;
		// a named provider that is not installed throws NoSuchProviderException.
		if (keyManagerProvider != null)
			{

			// keyManagerAlgorithm selects both factories, so it must be an algorithm name valid
			// for both TrustManagerFactory and KeyManagerFactory.
			trustManagerFactory = TrustManagerFactory.getInstance(keyManagerAlgorithm, keyManagerProvider);
			keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm, keyManagerProvider);
			}
		else
			{
			trustManagerFactory = TrustManagerFactory.getInstance(keyManagerAlgorithm);
			keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			}
		trustManagerFactory.init(keyStore);
		// Private keys are recovered with the store password, so every key entry must share it or
		// UnrecoverableKeyException is thrown.
		keyManagerFactory.init(keyStore, storePassword);
		// A null SecureRandom lets SSLContext.init use its default source of randomness.
		return buildContext(sslProtocol, keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
		    null);

		}

	/**
	 * Wrapper method around call to
	 * {@link SSLContext#init(KeyManager[], TrustManager[], java.security.SecureRandom)}. Derived
	 * classes may override this method if they need more control over the
	 * {@link SSLContext#init(KeyManager[], TrustManager[], java.security.SecureRandom)} settings.
	 */
	protected SSLContext buildContext(String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers,
	                                  SecureRandom secureRandom)
	    throws NoSuchAlgorithmException, KeyManagementException
		{
		SSLContext sslContext = null;
		sslContext = SSLContext.getInstance(protocol);
		sslContext.init(keyManagers, trustManagers, secureRandom);

		return sslContext;
		}

	}
