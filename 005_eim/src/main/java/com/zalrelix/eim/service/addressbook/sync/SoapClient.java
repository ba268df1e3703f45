package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.http.CheckSpoofingHttpsHostnameVerifier;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.PropertiesConnectionSecureHttpClient;
import com.zalrelix.comm.http.content.HttpContentInSimple;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Posts SOAP envelopes to the MSN web services over the HTTP client of the comm library. The
 * requests run one after the other on a thread of their own, and each handler hears the reply
 * (whatever its status) or the error that ended the request.
 */
public final class SoapClient {
   private static final int TIMEOUT_MS = 60000;
   private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([\\w\\-.:]+)",
           Pattern.CASE_INSENSITIVE);
   private static final EIMLogger logger = EIMLogger.getInstance();

   private static final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "MSN SOAP");
      thread.setDaemon(true);
      return thread;
   });

   private SoapClient() {
   }

   /**
    * Posts the envelope to the service URL with the given SOAPAction.
    */
   static void post(String envelope, String url, String action, SoapResponseHandler handler) {
      IHttpRequestClient request;
      try {
         request = FactoryHttp.createRequest("POST", new URL(url));
      } catch (java.net.MalformedURLException e) {
         handler.onError(e);
         return;
      }
      request.setHeader("SOAPAction", action);
      request.setHeader("Content-Type", "text/xml; charset=utf-8");
      request.setTimeOut(TIMEOUT_MS);
      request.setContentOut(new HttpContentOutSimple(envelope.getBytes(StandardCharsets.UTF_8)));
      resend(request, handler);
   }

   /**
    * Sends a request again, as it was sent before.
    */
   static void resend(final IHttpRequestClient request, final SoapResponseHandler handler) {
      requests.execute(() -> execute(request, handler));
   }

   private static void execute(IHttpRequestClient request, SoapResponseHandler handler) {
      IHttpResponseClient response;
      IHttpClient client = null;
      try {
         request.setContentIn(new HttpContentInSimple());
         client = FactoryHttp.createClient(connectionTo(request.getUrl()));
         response = client.execute(request);
      } catch (Exception e) {
         handler.onError(e);
         return;
      } finally {
         if (null != client) {
            client.closeConnection();
         }
      }
      handler.onResponse(response);
   }

   private static IPropertiesConnection connectionTo(URL url) throws NoSuchAlgorithmException {
      int port = (-1 == url.getPort()) ? url.getDefaultPort() : url.getPort();
      if ("https".equalsIgnoreCase(url.getProtocol())) {
         return new PropertiesConnectionSecureHttpClient(url.getHost(), port, TIMEOUT_MS, null,
                 SSLContext.getDefault(), new CheckSpoofingHttpsHostnameVerifier());
      }
      return new PropertiesConnection(url.getHost(), port, TIMEOUT_MS, null);
   }

   /**
    * The body of the reply as text, decoded with the charset of its Content-Type (UTF-8 if it
    * names none); empty if the reply has no body.
    */
   static String readBody(IHttpResponseClient response) {
      IHttpContentIn content = response.getContentIn();
      byte[] data = (content instanceof IHttpContentInSimple)
              ? ((IHttpContentInSimple) content).getAsBytes() : null;
      if (null == data) {
         return "";
      }
      String type = response.getHeader("Content-Type");
      Matcher matcher = (null == type) ? null : CHARSET.matcher(type);
      if (null != matcher && matcher.find()) {
         try {
            return new String(data, matcher.group(1));
         } catch (UnsupportedEncodingException e) {
            // read as UTF-8 below
         }
      }
      return new String(data, StandardCharsets.UTF_8);
   }

   /**
    * The XML as a document, or null (logged) if it is empty or not well formed.
    */
   static Document parse(String xml) {
      if (null == xml || xml.length() == 0) {
         logWarn("Empty SOAP reply");
         return null;
      }
      try {
         return XmlUtils.parseString(xml);
      } catch (SAXException e) {
         logWarn("Unreadable SOAP reply: " + e.getMessage());
         return null;
      }
   }

   static void logInfo(String message) {
      logger.traceInfo(EIMLogger.LogModule.MSN, message);
   }

   static void debug(String message) {
      logger.traceInfo(EIMLogger.LogModule.MSN, message);
   }

   static void logWarn(String message) {
      logger.traceWarn(EIMLogger.LogModule.MSN, message);
   }

   static void warn(String message) {
      logger.traceWarn(EIMLogger.LogModule.MSN, message);
   }
}
