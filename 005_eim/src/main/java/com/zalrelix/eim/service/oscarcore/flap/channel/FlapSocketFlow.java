package com.zalrelix.eim.service.oscarcore.flap.channel;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.oscar.gateway.HttpGateway;
import com.zalrelix.eim.service.oscar.gateway.HttpGatewayException;
import com.zalrelix.eim.service.oscar.gateway.HttpGatewayRegistry;
import com.zalrelix.eim.service.oscar.gateway.OscarHttpGateway;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;

import java.io.IOException;

/**
 * Channel through the OSCAR HTTP gateway, for connections whose proxy is an HTTP proxy. Gateways
 * opened under the same key share their HTTP clients.
 */
public class FlapSocketFlow extends FlapDecoder {
   private static final OscarLogger logger = LoggerFactory.getLogger("FlapHttpFlow");
   private final Object key;
   private HttpGateway gateway;
   private boolean closed;

   public FlapSocketFlow(final IPropertiesConnection connection, final Object key) {
      super(connection);
      this.key = key;
   } // FlapSocketFlow(IPropertiesConnection, Object)

   public synchronized HttpGateway getGateway() {
      return gateway;
   } // getGateway()

   /**
    * Opens a gateway and asks it to connect to the server of the connection.
    */
   private HttpGateway login() throws HttpGatewayException {
      final HttpGateway opened = HttpGatewayRegistry.getInstance().openGateway(getConnection().getProxy(), key);
      boolean done = false;
      try {
         OscarHttpGateway.login(opened, getConnection());
         done = true;
         return opened;
      }
      finally {
         if (!done) {
            closeQuietly(opened);
         }
      }
   } // login()

   private static void closeQuietly(final HttpGateway g) {
      if (null != g && !g.isClosed()) {
         try {
            OscarHttpGateway.close(g);
         }
         catch (HttpGatewayException e) {
            logger.warn("HTTP gateway close failed", e);
         }
      }
   } // closeQuietly(HttpGateway)

   @Override
   protected void doOpen() throws IOException {
      try {
         final HttpGateway opened = login();
         synchronized (this) {
            gateway = opened;
            closed = false;
         }
      }
      catch (HttpGatewayException e) {
         throw new IOException("HTTP gateway failed: " + e.getMessage(), e);
      }
   } // doOpen()

   /**
    * Replaces a gateway that was closed or failed by a new one with the next index.
    */
   public void reconnect() {
      if (!isOpen()) {
         return;
      }
      try {
         final HttpGateway opened = login();
         HttpGateway old = opened;
         synchronized (this) {
            if (!closed) {
               old = gateway;
               gateway = opened;
            }
         }
         closeQuietly(old);
      }
      catch (HttpGatewayException e) {
         logger.warn("HTTP gateway reconnect failed", e);
      }
   } // reconnect()

   @Override
   protected void doClose() {
      final HttpGateway old;
      synchronized (this) {
         old = gateway;
         gateway = null;
         closed = true;
      }
      if (null != old && !old.isClosed()) {
         try {
            OscarHttpGateway.close(old);
         }
         catch (HttpGatewayException e) {
            logger.warn("HTTP gateway close failed", e);
         }
      }
   } // doClose()
} // FlapSocketFlow
