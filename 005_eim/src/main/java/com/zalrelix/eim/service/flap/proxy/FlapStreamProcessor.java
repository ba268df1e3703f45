/*
 * Runs FLAP over a pair of byte streams held in InputStreamHolder and OutputStreamHolder. readFlap
 * reads a header, and decode then reads the rest of that frame from the same input stream. send
 * turns a packet into a FlapFrame and writes its bytes to the output stream. attach installs the
 * two streams of a socket, and subclasses may install other streams instead.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscarcore.flap.FlapFrame;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapErrorType;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapInputSource;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapOutputSource;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class FlapStreamProcessor extends FlapProcessorBase {
   private static final OscarLogger logger = LoggerFactory.getLogger("FlapProcessorSocketImpl");

   /**
    * Synchronized, so two concurrent attach calls cannot interleave their input and output
    * setters.
    */
   synchronized void attach(final Socket socket) throws IOException {
      setInput(new InputStreamHolder(socket.getInputStream()));
      setOutput(new OutputStreamHolder(socket.getOutputStream()));
   } // attach(Socket)

   @Override
   protected boolean send(IncomingFlap sourceFlap) {
      FlapFrame flap = null;
      try {
         flap = FlapFrame.fromPacket(sourceFlap);
      }
      catch (Throwable e) {
         reportError(FlapErrorType.SEND_ERROR, e, sourceFlap.getFlapCommand());
         return false;
      }
      logger.debug("Sending Flap packet " + sourceFlap + ": " + flap.getLength() + " total bytes");
      try {
         ((OutputStreamHolder)getOutput()).getStream().write(flap.toByteArray());
         return true;
      }
      catch (IOException e) {
         reportError(FlapErrorType.WRITE_ERROR, e);
         return false;
      }
   } // send(IncomingFlap)

   @Override
   protected FlapHeader readFlap() throws IOException {
      return FlapHeader.read(((InputStreamHolder)getInput()).getStream());
   } // readFlap()

   @Override
   protected IncomingFlap decode(final FlapHeader header) throws IOException {
      return IncomingFlap.read(header, ((InputStreamHolder)getInput()).getStream());
   } // decode(FlapHeader)

   /**
    * Both holders reject a null stream at construction, and the exception names which stream was
    * missing.
    */
   protected static class InputStreamHolder implements FlapInputSource {
      private final InputStream stream;
      public InputStreamHolder(final InputStream stream) {
         if (null == stream) throw new NullPointerException("inputStream");
         this.stream = stream;
      } // InputStreamHolder(InputStream)

      public InputStream getStream() {
         return stream;
      } // getStream()
   } // InputStreamHolder

   protected static class OutputStreamHolder implements FlapOutputSource {
      private final OutputStream stream;
      public OutputStreamHolder(final OutputStream stream) {
         if (null == stream) throw new NullPointerException("outputStream");
         this.stream = stream;
      } // OutputStreamHolder(OutputStream)

      public OutputStream getStream() {
         return stream;
      } // getStream()
   } // OutputStreamHolder

} // FlapStreamProcessor
