/*
 * Holds the IPropertiesConnection that a processor is built from. ObjectConnection and
 * TimedConnection extend it with a payload or a timeout.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IPropertiesConnection;

public class ConnectionHolder {
   private final IPropertiesConnection connection;

   public ConnectionHolder(final IPropertiesConnection connection) {
      this.connection = connection;
   } // ConnectionHolder(IPropertiesConnection)

   public IPropertiesConnection getConnection() {
      return connection;
   } // getConnection()
} // ConnectionHolder
