/*
 * Builds the HTTP variant of a connection processor. It uses a FlapSocketFlow made from the
 * connection and its payload as the flow, and a fresh HttpFlapProcessor as the processor. bind
 * then wires the flow's reconnect and gateway into that processor.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscarcore.flap.channel.FlapSocketFlow;

import java.io.IOException;

public class HttpProcessor extends ConnectionProcessor {

   public HttpProcessor(ObjectConnection connection) {
      super(connection);
   } // HttpProcessor(ObjectConnection)

   protected FlapSocketFlow createHandler(final ObjectConnection connection) {
      return new FlapSocketFlow(connection.getConnection(), connection.getPayload());
   } // createHandler(ObjectConnection)

   protected HttpFlapProcessor createProcessor(ObjectConnection connection) {
      // The argument is not used, and each call returns a new processor.
      return new HttpFlapProcessor();
   } // createProcessor(ObjectConnection)

   @Override
   protected void bind() throws IOException {
      // The listener is set before start(HttpGateway) starts the gateway threads, so a closed
      // connection seen at once still asks for a reconnect.
      super.bind();
      ((HttpFlapProcessor)processor).setListener(
         new HttpFlapProcessor.ReconnectListener() {
            @Override
            public void onReconnect() {
               ((FlapSocketFlow)flow).reconnect();
            }
         }
      );
      ((HttpFlapProcessor)processor).start(((FlapSocketFlow)flow).getGateway());
   } // bind()

   @Override
   protected FlapProcessor createProcessor(ConnectionHolder connection) {
      // The cast selects the ObjectConnection overload; with a ConnectionHolder argument, the call
      // would resolve back to this same method. Any other holder type fails with
      // ClassCastException.
      return createProcessor((ObjectConnection)connection);
   }

   @Override
   protected com.zalrelix.eim.service.oscarcore.flap.channel.FlapDecoder createHandler(ConnectionHolder connection) {
      return createHandler((ObjectConnection)connection);
   }

} // HttpProcessor
