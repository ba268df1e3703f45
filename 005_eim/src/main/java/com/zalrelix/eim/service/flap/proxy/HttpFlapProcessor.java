/*
 * Carries FLAP traffic over an HTTP gateway. start connects a pipe and runs a receive thread that
 * loops on processNext, reading frames from that pipe. It then starts a POST thread and a GET
 * thread, whose gateway callbacks write response bytes into the pipe. Frames from send are queued
 * for the POST thread. A closed gateway connection, or ten errors on one thread, asks the
 * ReconnectListener to reconnect. shutdown stops both threads under the same lock that send takes
 * and then closes the pipe.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscar.gateway.GatewayCallback;
import com.zalrelix.eim.service.oscar.gateway.HttpGateway;
import com.zalrelix.eim.service.oscar.gateway.HttpGatewayException;
import com.zalrelix.eim.service.oscar.gateway.OscarHttpGateway;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;
import com.zalrelix.eim.service.oscarcore.flap.FlapFrame;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapErrorType;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapOutputSource;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedList;

public class HttpFlapProcessor extends FlapProcessorBase {
   private final static OscarLogger log = LoggerFactory.getLogger("FlapProcessorHttpProxy");
   /**
    * Asked to reconnect when a gateway thread finds its connection closed or reaches MAX_ERRORS.
    * When it is null, nothing is asked.
    */
   private ReconnectListener listener;
   private PostGateway postGateway;
   private GetGateway getGateway;
   /**
    * Gateway callbacks write into pipeOut, and the receive thread reads pipeIn. shutdown closes
    * and nulls both fields.
    */
   private PipedOutputStream pipeOut;
   private PipedInputStream pipeIn;
   interface ReconnectListener {
      void onReconnect();
   }

   void setListener(final ReconnectListener listener) {
      this.listener = listener;
   } // setListener(ReconnectListener)

   @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
   void start(final HttpGateway httpGateway) {
      // send never uses the output source, because frames go to the POST queue, so an empty
      // FlapOutputSource is enough.
      setOutput(new FlapOutputSource(){});
      pipeOut = new PipedOutputStream();
      pipeIn  = new PipedInputStream();
      // The pipe is connected here, before any gateway thread can write a response into it.
      try {
         pipeIn.connect(pipeOut);
      }
      catch (IOException e) {
         reportError(FlapErrorType.READ_ERROR, e, null);
      }
      setInput(new FlapStreamProcessor.InputStreamHolder(pipeIn));
      new Thread(new Runnable() {
         @Override
         public void run() {
            log.debug("EIM - OSCAR FlapProcessorHttpProxy thread - receive : started");
            try {
               // The pipe was already connected in start, before the gateways started.
               while(processNext()) ;
            }
            catch (IOException e) {
               // Any IOException from the pipe ends the receive thread as a read error.
               reportError(FlapErrorType.READ_ERROR, e, null);
            }
            log.debug("EIM - OSCAR FlapProcessorHttpProxy thread - receive : finished");
         }
      }, "EIM - OSCAR FlapProcessorHttpProxy thread - receive").start();
      // The gateways are created and started under the lock that send and shutdown take. send
      // therefore sees postGateway only after it has been started.
      synchronized (this) {
         getGateway  = new GetGateway(httpGateway);
         postGateway = new PostGateway(httpGateway);
         postGateway.start();
         getGateway.start();
      }
   } // start(HttpGateway)

   @Override
   protected FlapHeader readFlap() throws IOException {
      // The cast holds because start always installs an InputStreamHolder over the pipe.
      return FlapHeader.read(((FlapStreamProcessor.InputStreamHolder)getInput()).getStream());
   } // readFlap()

   @Override
   protected IncomingFlap decode(final FlapHeader header) throws IOException {
      return IncomingFlap.read(header, ((FlapStreamProcessor.InputStreamHolder)getInput()).getStream());
   } // decode(FlapHeader)

   @Override
   protected void onPacket(IncomingFlap result) {
      dispatch(result);
   } // onPacket(IncomingFlap)

   @Override
   protected boolean send(IncomingFlap sourceFlap) {
      FlapFrame flap;
      try {
         flap = FlapFrame.fromPacket(sourceFlap);
      }
      catch (Throwable e) {
         reportError(FlapErrorType.SEND_ERROR, e, sourceFlap.getFlapCommand());
         return false;
      }
      // shutdown stops and clears the gateway in one block under this same lock, so a frame is
      // never queued to a gateway that has been stopped.
      synchronized (this) {
         if (null != postGateway) {
            postGateway.enqueue(flap);
         }
      }
      log.debug("Queued sending Flap command " + sourceFlap.getFlapCommand());
      return true;
   } // send(IncomingFlap)

   @Override
   public void shutdown() {
      // The base shutdown runs first. requestStop only sets a flag, and each thread exits at its
      // next loop check. Closing pipeOut lets a blocked read on pipeIn reach end of stream once
      // any buffered bytes are consumed.
      super.shutdown();
      synchronized(this) {
         if (null != postGateway) {
            postGateway.requestStop();
            postGateway = null;
         }
         if (null != getGateway) {
            getGateway.requestStop();
            getGateway = null;
         }
      }
      if(null != pipeOut) {
         try {
            // Close errors are ignored. The fields are nulled so that write on a gateway thread
            // stops feeding the pipe.
            pipeOut.close();
         }
         catch (IOException e) { /* skip */ }
         pipeOut = null;
      }
      if(null != pipeIn) {
         try {
            pipeIn.close();
         }
         catch (IOException e) { /* skip */ }
         pipeIn = null;
      }
   } // shutdown()

   /**
    * Base for the POST and GET threads, and the callback their asynchronous requests report to.
    * run repeats poll until requestStop is called, the connection is closed, or poll returns
    * false.
    */
   private abstract class GatewayThread extends Thread implements GatewayCallback {
      protected final HttpGateway connection;
      protected volatile boolean closed = false;
      private GatewayThread(final HttpGateway connection, final String name) {
         this.connection = connection;
         setName("EIM - OSCAR FlapProcessorHttpProxy thread - HttpGateway " + connection.getId() + " : " + name);
      } // GatewayThread(HttpGateway, String)

      public void requestStop() {
         closed = true;
      }  // requestStop()

      private boolean pollConnection() {
         if(connection.isClosed()) {
            if (null != listener) {
               listener.onReconnect();
            }
            return false;
         }
         return true;
      } // pollConnection()

      protected abstract boolean poll();

      public void write(final byte[] response) {
         // pipeOut is read once into a local, so a concurrent shutdown that nulls it cannot cause
         // a NullPointerException between the check and the write. Once it is null, responses are
         // dropped. A write to a closed pipe is reported as READ_ERROR.
         try {
            final PipedOutputStream out = pipeOut;
            if (null == out) return;
            out.write(response, 0, response.length);
            out.flush();
         }
         catch (IOException e) {
            reportError(FlapErrorType.READ_ERROR, e, null);
         }
      } // write(byte[])

      private int errorCount = 0;
      /**
       * On the tenth error for one thread, counted since the last resetErrors, that thread is told
       * to stop and a reconnect is requested. Send and read errors share the count, so for example
       * six onSendError calls and four onError calls trigger it.
       */
      private static final int MAX_ERRORS = 10;
      public void resetErrors() {
         errorCount = 0;
      }

      @Override
      public void onSendError(HttpGatewayException x) {
         System.err.println("Error sending request!!!");
         reportError(FlapErrorType.SEND_ERROR, x);
         recordError();
      }

      private void recordError() {
         errorCount++;
         if(errorCount >= MAX_ERRORS) {
            requestStop();
            if(null != listener) {
               listener.onReconnect();
            }
         }
      }

      @Override
      public void onError(HttpGatewayException x) {
         reportError(FlapErrorType.READ_ERROR, x);
         recordError();
      } // onError(HttpGatewayException)

      @Override
      public void run() {
         while(!closed && pollConnection() && poll()) {}
      }
   } // GatewayThread

   private class PostGateway extends GatewayThread {
      /**
       * Longest single wait for queued frames, 10 seconds. An enqueue ends the wait early.
       */
      private final static long POLL_TIMEOUT_MS = 10000L;
      private final Object queueLock = new Object();
      private final LinkedList<ByteBlock> pending = new LinkedList<>();
      private PostGateway(final HttpGateway connection) {
         super(connection, "POST");
      }

      @Override
      public void requestStop() {
         super.requestStop();
         drain(false);
      }

      public boolean enqueue(final FlapFrame flap) {
         boolean result;
         synchronized (queueLock) {
            result = pending.add(flap);
            queueLock.notifyAll();
         }
         return result;
      } // enqueue(FlapFrame)

      private FlapFrame[] drain(boolean copy) {
         // EMPTY_FLAPS doubles as the "nothing drained" marker, and poll tests for it by identity.
         // The queue is cleared whether or not it was copied.
         FlapFrame[] frames = EMPTY_FLAPS;
         synchronized (queueLock) {
            if (copy && false == pending.isEmpty()) {
               frames = pending.toArray(new FlapFrame[pending.size()]);
            }
            pending.clear();
         }
         return frames;
      } // drain(boolean)

      /**
       * Queued flaps are returned at once. Otherwise the method waits once, up to millis (no wait
       * if millis <= 0). On an early wake-up with nothing queued it returns EMPTY_FLAPS and the
       * loop comes round again. The nested lock taken in drain is reentrant.
       */
      private FlapFrame[] awaitPending(long millis) throws InterruptedException {
         FlapFrame[] frames;
         synchronized (queueLock) {
            if(!pending.isEmpty()) {
               frames = drain(true);
               return frames;
            }
            if(millis > 0L) {
               // wait releases queueLock, so enqueue can add a frame and end the wait with its
               // notifyAll.
               queueLock.wait(millis);
               if (!pending.isEmpty()) {
                  frames = drain(true);
                  return frames;
               }
            }
            frames = EMPTY_FLAPS;
         }
         return frames;
      } // awaitPending(long)

      @Override
      protected boolean poll() {
         FlapFrame[] frames;
         try {
            frames = awaitPending(POLL_TIMEOUT_MS);
         }
         catch (InterruptedException x) {
            return false;
         }
         // Checked after the wait, so frames drained by a poll that races with requestStop are not
         // posted.
         if (closed) return false;
         if (EMPTY_FLAPS != frames) {
            for (final FlapFrame f: frames) {
               // Each frame is posted as its own asynchronous request, with this thread as the
               // callback.
               OscarHttpGateway.sendPostAsync(
                  connection
                  , f.toByteArray()
                  , false
                  , this
               );
            }
         }
         return true;
      } // poll()
   } // PostGateway

   private class GetGateway extends GatewayThread {
      private GetGateway(final HttpGateway connection) {
         super(connection, "GET");
      }

      @Override
      protected boolean poll() {
         // The run loop calls poll again at once, so how often GET requests go out depends on
         // sendGetAsync.
         OscarHttpGateway.sendGetAsync(connection, true, this);
         return true;
      } // poll()
   } // GetGateway

   /**
    * Shared zero-length array. poll tests its identity, not its length.
    */
   private static final FlapFrame[] EMPTY_FLAPS = new FlapFrame[0];

}
