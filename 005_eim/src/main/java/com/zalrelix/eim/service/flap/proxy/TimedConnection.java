/*
 * Connection holder with a timeout that SocketFlapProcessor hands to StreamFlapDecoder, where a
 * value above zero selects timed blocking writes.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IPropertiesConnection;

public class TimedConnection extends ConnectionHolder {
   private long timeout;
   public TimedConnection(IPropertiesConnection connection, long timeout) {
      super(connection);
      this.timeout = timeout;
   } // TimedConnection(IPropertiesConnection, long)

   public long getTimeout() {
      return timeout;
   } // getTimeout()
} // TimedConnection
