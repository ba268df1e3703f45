/*
 * Builds the socket variant of a connection processor from a TimedConnection. The flow is a
 * FlapEncoder over the connection, and the processor is a StreamFlapDecoder that takes the
 * holder's timeout. initialize hands the decoder to the encoder, and bind points the decoder's
 * output at the encoder's session.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapEncoder;

import java.io.IOException;

public class SocketFlapProcessor extends ConnectionProcessor {

   public SocketFlapProcessor(final TimedConnection connection) {
      super(connection);
   } // SocketFlapProcessor(TimedConnection)

   protected FlapEncoder createStream(final TimedConnection connection) {
      return new FlapEncoder(connection.getConnection());
   } // createStream(TimedConnection)

   protected StreamFlapDecoder createDecoder(TimedConnection connection) {
      return new StreamFlapDecoder(connection.getTimeout());
   } // createDecoder(TimedConnection)

   @Override
   protected void initialize() {
      super.initialize();
      ((FlapEncoder)flow).setDecoder((IDecoderPacket)processor);
   }

   @Override
   protected void bind() throws IOException {
      ((StreamFlapDecoder)processor).bindSession(((FlapEncoder)flow).getSession());
   }

   @Override
   protected FlapProcessor createProcessor(ConnectionHolder extra) {
      // A holder other than TimedConnection fails here with ClassCastException.
      return createDecoder((TimedConnection)extra);
   }

   @Override
   protected com.zalrelix.eim.service.oscarcore.flap.channel.FlapDecoder createHandler(ConnectionHolder connection) {
      return createStream((TimedConnection)connection);
   }

} // SocketFlapProcessor
