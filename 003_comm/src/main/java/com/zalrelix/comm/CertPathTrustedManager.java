/*
 * Validates X.509 certificate chains for TLS against a fixed set of trust anchors, by running PKIX
 * path validation with revocation checking turned off. The anchors come from a supplied KeyStore,
 * or by default from the cacerts store under the running JRE's home. Both check methods reject
 * empty arguments, build a CertPath from the given array and validate it. Server chains get one
 * retry: if the last certificate is self-issued and fails only because it is not a CA, it is
 * dropped and the shorter chain is validated again.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.system.SystemInfo;
import com.zalrelix.commonutil.system.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * X509TrustManager that validates certificate chains with a PKIX CertPathValidator
 * (revocation checking disabled).
 * By default the trust anchors are loaded from the JRE's cacerts store.
 */
public class CertPathTrustedManager implements X509TrustManager {
  protected static final ILogger LOG = CommLogger.getLogger();
  protected static final String LOC = "SSL";
  protected static final boolean toTRACE = LOG.canLogInfo(LOC);
  private CertPathValidator validator;
  private PKIXParameters params;
  /**
   * When non-null, both check methods fail with this as the cause before any path is built.
   */
  private Exception initError = null;
  private CertificateFactory certFactory;
  
  public static final String truststorePathDef;
  public static final String truststoreTypeDef;
  public static final String truststorePasswordDef;

  static {
    String sep = File.separator;
    // Resolves to <java.home>/lib/security/cacerts, built with the platform separator.
    truststorePathDef = System.getProperty("java.home") + sep + "lib" + sep + "security" + sep + "cacerts";
    truststoreTypeDef = "jks";
    truststorePasswordDef = "changeit";
  }

  /**
   * Opens the default store with the fixed type and password. The stream is closed in the finally
   * block even when load throws, and that exception still propagates to the caller.
   */
  private static KeyStore loadTrustStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance(truststoreTypeDef);
    FileInputStream fis = new FileInputStream(truststorePathDef);
    try {
      keyStore.load(fis, truststorePasswordDef.toCharArray());
    } finally {
      fis.close();
    }
    return keyStore;
  }

  /**
   * PKIXParameters(KeyStore) takes the store's trusted-certificate entries as anchors and throws
   * InvalidAlgorithmParameterException if there are none. No CRL or OCSP lookup happens because
   * revocation is disabled.
   */
  public CertPathTrustedManager(KeyStore keyStore) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, InvalidAlgorithmParameterException {
    validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
    certFactory = CertificateFactory.getInstance("X509");
    params = new PKIXParameters(keyStore);
    params.setRevocationEnabled(false);
  }

  public CertPathTrustedManager() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, InvalidAlgorithmParameterException {
    this(loadTrustStore());
  }

  /**
   * Validates the client chain exactly as given, with no retry. Any validation failure is logged
   * as a warning and rethrown as CertificateException.
   */
  public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
    if ((arg0 == null) || (arg0.length == 0) || (arg1 == null) || (arg1.length() == 0)) {
      throw new IllegalArgumentException("null or zero-length parameter");
    }
    if (initError != null) {
      throw new CertificateException(initError);
    }
    try {
      CertPath cp = certFactory.generateCertPath(Arrays.asList(arg0));
      validator.validate(cp, params);
    } catch (InvalidAlgorithmParameterException e) {
      LOG.traceWarn(LOC, e.getMessage());
      throw new CertificateException(e);
    } catch (CertPathValidatorException e) {
      LOG.traceWarn(LOC, e.getMessage());
      throw new CertificateException(e);
    }
  }

  /**
   * Does the same checks as checkClientTrusted, but goes through validateChain, which may retry
   * without a trailing self-issued certificate.
   */
  public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
    if ((arg0 == null) || (arg0.length == 0) || (arg1 == null) || (arg1.length() == 0)) {
      throw new IllegalArgumentException("null or zero-length parameter");
    }
    if (initError != null) {
      throw new CertificateException(initError);
    }
    try {
      validateChain(arg0);
    } catch (InvalidAlgorithmParameterException e) {
      LOG.traceWarn(LOC, e.getMessage());
      throw new CertificateException(e);
    } catch (CertPathValidatorException e) {
      LOG.traceWarn(LOC, e.getMessage());
      throw new CertificateException(e);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    if (params == null) {
      return new X509Certificate[0];
    }
    // Each anchor comes from the keystore's certificates, so getTrustedCert yields the
    // certificate; array order follows the set's iteration order.
    Set<TrustAnchor> tas = params.getTrustAnchors();
    X509Certificate[] certs = new X509Certificate[tas.size()];
    int i = 0;
    for (TrustAnchor anchor : tas) {
      certs[i++] = anchor.getTrustedCert();
    }
    return certs;
  }

  private void validateChain(X509Certificate[] chain) throws CertificateException, InvalidAlgorithmParameterException, CertPathValidatorException {
    // Copies into an ArrayList because the list from Arrays.asList is fixed-size and would reject
    // the remove in the retry path.
    List<X509Certificate> fullChain = new ArrayList<X509Certificate>(Arrays.asList(chain));
    try {
      CertPath cp = certFactory.generateCertPath(fullChain);
      validator.validate(cp, params);
    } catch (CertPathValidatorException ce) {
      String message = ce.getMessage();
      // a self-issued last certificate that is not a CA is dropped and the chain validated again
      if ((message == null) || (!message.equals("basic constraints check failed: this is not a CA certificate")) || (ce.getIndex() != chain.length - 1) || (!isSelfIssued(chain[ce.getIndex()])) || (!isJreSupportSelfIssuedCert())) {
        throw ce;
      }
      // For example, with a 3-certificate chain whose index 2 is self-issued and not a CA, index 2
      // is removed and the 2-certificate path is validated. A second failure here propagates to
      // the caller without another retry.
      fullChain.remove(ce.getIndex());
      CertPath cp = certFactory.generateCertPath(fullChain);
      validator.validate(cp, params);
    }
  }

  static final boolean isJreSupportSelfIssuedCert() {
    Version jreVersion = SystemInfo.getInfo().getVersionJre();
    Version jreSupportSelfIssuedCert = new Version(1, 6, 19);
    // True only when version 1.6.19 compares greater than the running JRE's version, so the retry
    // is used only on JREs older than that.
    return jreSupportSelfIssuedCert.compareTo(jreVersion) > 0;
  }

  /**
   * Compares issuer and subject names only; the signature is not checked.
   */
  static final boolean isSelfIssued(X509Certificate cert) {
    X500Principal subject = cert.getSubjectX500Principal();
    X500Principal issuer = cert.getIssuerX500Principal();
    return issuer.equals(subject);
  }
}
