/*
 * Wraps the JDK's default X509 trust manager: every chain check is passed on to it, and a server
 * chain it accepts must then also name the host set through setHostName.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.CertificateTrustManager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose certificate chain the JDK's trust store accepts and whose certificate
 * names the host connected to (a "*." name covers one level of sub domains).
 */
public class HostnameTrustManager implements X509TrustManager {
	/**
	 * Volatile so a host set on one thread is seen by the thread running the handshake; while it
	 * is null the name check is skipped and only the chain is checked.
	 */
	private volatile String hostName = null;
	private final X509TrustManager defaultManager;

	public HostnameTrustManager() {
		X509TrustManager found = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JDK's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
		} catch (Exception e) {
			// Construction fails, rather than leaving defaultManager null, if the factory cannot
			// be set up or yields no X509 manager.
			throw new IllegalStateException("No default trust manager", e);
		}
		if (found == null) {
			throw new IllegalStateException("No default trust manager");
		}
		defaultManager = found;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultManager.checkServerTrusted(chain, authType);
		String host = hostName;
		if (host == null) {
			return;
		}
		// Only the first certificate of the chain, the server's own, is matched against the host.
		List<String> names = CertificateTrustManager.getHostNames(chain[0]);
		for (String name : names) {
			if (matches(name, host)) {
				return;
			}
		}
		throw new CertificateException("Certificate of " + names + " does not match host " + host);
	}

	/**
	 * Both sides are lowercased first. For "*.example.org": host "chat.example.org" gives dot 4,
	 * the rest "example.org" matches; "a.b.example.org" leaves "b.example.org" and fails;
	 * "example.org" leaves "org" and fails.
	 */
	static boolean matches(String name, String host) {
		name = name.toLowerCase();
		host = host.toLowerCase();
		if (name.startsWith("*.")) {
			int dot = host.indexOf('.');
			return dot > 0 && host.substring(dot + 1).equals(name.substring(2));
		}
		return name.equals(host);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultManager.getAcceptedIssuers();
	}
}
