/*
 * Adds to the connection properties the SSLContext that FactorySocket.connect uses to wrap its
 * socket in TLS. The context is either supplied ready-made or built by the constructor, from given
 * key and trust managers through createSLLContext, or from a key store file through
 * createKeystoreSslContext. Constructors that build a context check their required strings for
 * null before building and let JSSE and I/O exceptions propagate.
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

/**
 *The packet of destination connection info used by clients and servers (HTTP, TCP) for secure connection  
 *It has five parameters:
 * <br> host name
 * <br> port
 * <br> connect timeout
 * <br> proxy
 * <br> SSLContext
 */
public class PropertiesConnectionSecure extends PropertiesConnection implements IPropertiesConnectionSecure{
	private SSLContext sslContext;

	public PropertiesConnectionSecure(String hostName, int port, ProxyEx prx, String protocolSecureContext)
	throws NoSuchAlgorithmException, KeyManagementException {		
		// With null managers and random, SSLContext.init falls back to the installed providers'
		// default key and trust managers and a default SecureRandom.
		this(hostName, port, prx, protocolSecureContext, null, null, null);
	}

	public PropertiesConnectionSecure(String hostName, int port, int timeOutMs, ProxyEx prx, String protocolSecureContext)
	throws NoSuchAlgorithmException, KeyManagementException {		
		this(hostName, port, timeOutMs, prx, protocolSecureContext, 
				null, null, null);
	}

	/**
	 * The given context is stored as is, with no checks.
	 */
	public PropertiesConnectionSecure(String hostName, int port, ProxyEx prx, SSLContext sslCtx) {
		super(hostName, port, prx);
		sslContext = sslCtx;
	}	

	public PropertiesConnectionSecure(String hostName, int port, int timeOutMs, ProxyEx prx, 
			SSLContext sslCtx) {
		super(hostName, port, timeOutMs, prx);
		sslContext = sslCtx;
	}	
	
	public PropertiesConnectionSecure(String hostName, int port, ProxyEx prx,
			String protocolSecureContext,
			KeyManager[] keyManagers, TrustManager[] trustMgrs, SecureRandom sRandom)
	throws NoSuchAlgorithmException, KeyManagementException{
			super(hostName, port, prx);
			// A null protocol name stops construction before SSLContext.getInstance is reached.
			// The superclass fields are already set by then.
			if(null == protocolSecureContext)throw new NullPointerException("protocolSecureContext");
			sslContext = createSLLContext(protocolSecureContext, keyManagers, trustMgrs, sRandom);
	}

	public PropertiesConnectionSecure(String hostName, int port, int timeOutMs, ProxyEx prx,
			String protocolSecureContext,
			KeyManager[] keyManagers, TrustManager[] trustMgrs, SecureRandom sRandom)
	throws NoSuchAlgorithmException, KeyManagementException{
			super(hostName, port, timeOutMs, prx);
			if(null == protocolSecureContext)throw new NullPointerException("protocolSecureContext");
			sslContext = createSLLContext(protocolSecureContext, keyManagers, trustMgrs, sRandom);
	}

	public PropertiesConnectionSecure(String hostName, int port, ProxyEx prx,
			String pathKeystore, String typeKeystore, String algKeystore, String providerKeystore, 
			char[] passphraseKeystore, String protocolSecureContext)
	throws NullPointerException, IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchProviderException{
		super(hostName, port, prx);
		// The path, type and protocol are required. The provider may be null, which selects the
		// default provider lookup for both factories.
		if(null == pathKeystore)throw new NullPointerException("pathKeystore");
		if(null == typeKeystore)throw new NullPointerException("typeKeystore");
		if(null == protocolSecureContext)throw new NullPointerException("protocolSecureContext");

		sslContext = createKeystoreSslContext(protocolSecureContext, pathKeystore, typeKeystore, 
				passphraseKeystore, algKeystore, providerKeystore);		
	}
	
	public PropertiesConnectionSecure(String hostName, int port, int timeOutMs, ProxyEx prx,
			String pathKeystore, String typeKeystore, String algKeystore, String providerKeystore, 
			char[] passphraseKeystore, String protocolSecureContext)
	throws NullPointerException, IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, UnrecoverableKeyException, NoSuchProviderException{
		super(hostName, port, timeOutMs, prx);
		if(null == pathKeystore)throw new NullPointerException("pathKeystore");
		if(null == typeKeystore)throw new NullPointerException("typeKeystore");
		if(null == protocolSecureContext)throw new NullPointerException("protocolSecureContext");

		sslContext = createKeystoreSslContext(protocolSecureContext, pathKeystore, typeKeystore, 
				passphraseKeystore, algKeystore, providerKeystore);		
	}

	/**
	 * Loads the store from a file path and initializes a trust manager factory and a key manager
	 * factory, with the same algorithm, from that one store. The store is therefore both the
	 * source of this side's keys and of the certificates it trusts. The passphrase both unlocks
	 * the store and recovers its private keys, so the keys must share it.
	 */
	private SSLContext createKeystoreSslContext(String protocol, String keystoreUrl, 
			String keystoreType, char[] keystorePass,
			String keyTrustAlgorithome, String providerName)
	throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException, NoSuchProviderException{				
		KeyStore ks = KeyStore.getInstance(keystoreType);
		FileInputStream fis = new FileInputStream(keystoreUrl);
		// The stream is closed in finally even when load fails. If the file cannot be opened, the
		// exception is raised before the try.
		try {
			ks.load(fis, keystorePass);
		} finally {
			fis.close();
		}
		TrustManagerFactory tmf = 
			providerName != null ? TrustManagerFactory.getInstance(keyTrustAlgorithome, providerName): TrustManagerFactory.getInstance(keyTrustAlgorithome);
		KeyManagerFactory kmf = 
			providerName != null ? KeyManagerFactory.getInstance(keyTrustAlgorithome, providerName): KeyManagerFactory.getInstance(keyTrustAlgorithome);				
		tmf.init(ks);
		kmf.init(ks, keystorePass);				
		// No SecureRandom is passed, so the context uses its default source of randomness.
		return createSLLContext(protocol, kmf.getKeyManagers(), tmf.getTrustManagers(), null);		
	}
	
	/**
	 * The instance for the named protocol, such as TLS, is obtained and initialized once with the
	 * given managers. Subclasses may override how the context is made.
	 */
	protected SSLContext createSLLContext(String protocol, KeyManager[] keyManagers, TrustManager[] trustMgrs, 
			SecureRandom sRandom) 
	throws NoSuchAlgorithmException, KeyManagementException{
		SSLContext sCtx = null;
		sCtx = SSLContext.getInstance(protocol);
		sCtx.init(keyManagers, trustMgrs, sRandom);
		return sCtx;
	}
	
	public SSLContext getSLLContext() {return sslContext;}
	public void setSLLContext(SSLContext sslContext){
		// A null context is rejected because connect calls getSocketFactory on it.
		if(sslContext == null)throw new NullPointerException("SSLContext");
		this.sslContext = sslContext;
	}	
	
	@Override
	public PropertiesConnectionSecure clone() {
		// The copy shares this object's SSLContext instead of building a new one, while a non-null
		// proxy is cloned.
		return new PropertiesConnectionSecure(getHostName(), getPort(), getTimeOutMs(), getProxy() != null ? getProxy().clone(): null
				, getSLLContext());
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Secure ").append(super.toString());
		return sb.toString();
	}
}
