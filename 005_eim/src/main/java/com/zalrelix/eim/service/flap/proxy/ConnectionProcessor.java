package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscarcore.flap.channel.FlapDecoder;

import java.io.IOException;

/**
 * Joins a channel to a FLAP processor for one transport. Subclasses make the two from the
 * connection data and say how they are bound.
 */
public abstract class ConnectionProcessor {
   protected final ConnectionHolder connection;
   protected FlapDecoder flow;
   protected FlapProcessor processor;

   protected ConnectionProcessor(final ConnectionHolder connection) {
      if (null == connection) throw new NullPointerException("connection");
      this.connection = connection;
   } // ConnectionProcessor(ConnectionHolder)

   protected abstract FlapProcessor createProcessor(ConnectionHolder connection);

   protected abstract FlapDecoder createHandler(ConnectionHolder connection);

   /** Makes the channel and the processor. */
   protected void initialize() {
      flow = createHandler(connection);
      processor = createProcessor(connection);
   } // initialize()

   /** Opens the channel; subclasses then tie the processor to it. */
   protected void bind() throws IOException {
      flow.open();
   } // bind()

   /**
    * Makes, binds and opens channel and processor.
    *
    * @return the processor, ready to send commands
    */
   public synchronized FlapProcessor connect() throws IOException {
      initialize();
      bind();
      flow.open();
      return processor;
   } // connect()

   public synchronized FlapProcessor getProcessor() {
      return processor;
   } // getProcessor()

   public synchronized void close() {
      if (null != processor) {
         processor.shutdown();
      }
      if (null != flow) {
         flow.close();
      }
   } // close()
} // ConnectionProcessor
