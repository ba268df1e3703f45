/*
 * Connection holder that also carries an arbitrary payload object. HttpProcessor passes both to
 * the FlapSocketFlow it builds.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IPropertiesConnection;

public class ObjectConnection extends ConnectionHolder {
   private final Object payload;

   public ObjectConnection(IPropertiesConnection connection, Object payload) {
      super(connection);
      this.payload = payload;
   } // ObjectConnection(IPropertiesConnection, Object)

   public Object getPayload() {
      return payload;
   } // getPayload()
} // ObjectConnection
