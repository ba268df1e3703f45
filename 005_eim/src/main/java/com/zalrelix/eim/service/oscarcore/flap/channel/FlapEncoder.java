package com.zalrelix.eim.service.oscarcore.flap.channel;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;

import java.io.IOException;

/**
 * Direct TCP channel to an OSCAR server. Received bytes go to the decoder set here, which turns
 * them into flaps; the session it makes carries the flaps written out.
 */
public class FlapEncoder extends FlapDecoder implements IHandlerPacket {
   private static final OscarLogger logger = LoggerFactory.getLogger("FlapSocket");
   private IDecoderPacket decoder;
   private ISessionSimple session;

   public FlapEncoder(final IPropertiesConnection connection) {
      super(connection);
   } // FlapEncoder(IPropertiesConnection)

   public synchronized void setDecoder(final IDecoderPacket decoder) {
      this.decoder = decoder;
   } // setDecoder(IDecoderPacket)

   /**
    * The session over the connection, made on first use with the decoder set before.
    */
   public synchronized ISessionSimple getSession() {
      if (null == session) {
         if (null == decoder) throw new IllegalStateException("No decoder set");
         session = FactorySession.create(decoder, this, getConnection());
      }
      return session;
   } // getSession()

   @Override
   protected void doOpen() throws IOException {
      getSession().connect();
   } // doOpen()

   @Override
   protected void doClose() {
      final ISessionSimple s;
      synchronized (this) {
         s = session;
         session = null;
      }
      if (null != s) {
         s.close();
      }
   } // doClose()

   @Override
   public void createSession(final ISessionSimple s) {
      logger.debug("Session created to " + getConnection().getHostName() + ':' + getConnection().getPort());
   } // createSession(ISessionSimple)

   @Override
   public void openSession(final ISessionSimple s) {
      logger.debug("Session opened to " + getConnection().getHostName() + ':' + getConnection().getPort());
   } // openSession(ISessionSimple)

   @Override
   public void closeSession(final ISessionSimple s) {
      logger.debug("Session closed to " + getConnection().getHostName() + ':' + getConnection().getPort());
      synchronized (this) {
         if (s == session) {
            session = null;
            // the channel is closed with its session, so open() connects again
            close();
         }
      }
   } // closeSession(ISessionSimple)

   /** The decoder has already dispatched each flap to its listeners while decoding it. */
   @Override
   public void receivePacket(final ISessionSimple s, final IPacketIn packet) {
      logger.debug("Received " + packet);
   } // receivePacket(ISessionSimple, IPacketIn)

   @Override
   public void caughtException(final ISessionSimple s, final Throwable ex) {
      logger.warn("Error on session to " + getConnection().getHostName(), ex);
   } // caughtException(ISessionSimple, Throwable)
} // FlapEncoder
