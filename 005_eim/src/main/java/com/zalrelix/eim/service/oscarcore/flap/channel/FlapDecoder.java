package com.zalrelix.eim.service.oscarcore.flap.channel;

import com.zalrelix.comm.IPropertiesConnection;

import java.io.IOException;

/**
 * The channel under a FLAP processor: it opens the way to the server that the connection
 * properties name and closes it again.
 */
public abstract class FlapDecoder {
   private final IPropertiesConnection connection;
   private boolean open = false;

   protected FlapDecoder(final IPropertiesConnection connection) {
      if (null == connection) throw new NullPointerException("connection");
      this.connection = connection;
   } // FlapDecoder(IPropertiesConnection)

   public final IPropertiesConnection getConnection() {
      return connection;
   } // getConnection()

   /**
    * Opens the channel once; later calls do nothing until it is closed.
    */
   public final synchronized void open() throws IOException {
      if (!open) {
         doOpen();
         open = true;
      }
   } // open()

   public final synchronized void close() {
      if (open) {
         open = false;
         doClose();
      }
   } // close()

   public final synchronized boolean isOpen() {
      return open;
   } // isOpen()

   protected abstract void doOpen() throws IOException;

   protected abstract void doClose();
} // FlapDecoder
