package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.service.oscarcore.flap.channel.FlapErrorType;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapInputSource;
import com.zalrelix.eim.service.oscarcore.flap.channel.FlapOutputSource;
import com.zalrelix.eim.service.oscarcore.logging.OscarLogger;
import com.zalrelix.eim.service.oscarcore.logging.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The transport-free part of a FLAP processor: numbering outgoing flaps, reading the next flap
 * through the subclass, resolving it with the packet factory and handing it to the listeners.
 */
public abstract class FlapProcessorBase implements FlapProcessor {
   private static final OscarLogger logger = LoggerFactory.getLogger("FlapProcessor");

   private final List<FlapPacketListener> packetListeners = new CopyOnWriteArrayList<FlapPacketListener>();
   private final List<FlapEventListener> eventListeners = new CopyOnWriteArrayList<FlapEventListener>();
   private volatile FlapPacketFactory packetFactory;
   private FlapInputSource input;
   private FlapOutputSource output;
   /** Sequence numbers start at a random point and wrap at 0x8000. */
   private int seqnum = (int) (Math.random() * 0x8000);
   private volatile boolean shutDown = false;

   protected synchronized void setInput(final FlapInputSource input) {
      this.input = input;
   } // setInput(FlapInputSource)

   protected synchronized FlapInputSource getInput() {
      return input;
   } // getInput()

   protected synchronized void setOutput(final FlapOutputSource output) {
      this.output = output;
   } // setOutput(FlapOutputSource)

   protected synchronized FlapOutputSource getOutput() {
      return output;
   } // getOutput()

   /** Reads the next header; null at the end of the input. */
   protected abstract FlapHeader readFlap() throws IOException;

   /** Reads the data of the flap with this header. */
   protected abstract IncomingFlap decode(FlapHeader header) throws IOException;

   /** Writes the flap out; false when it could not be sent. */
   protected abstract boolean send(IncomingFlap flap);

   /** Called for each flap read; by default it is dispatched to the listeners. */
   protected void onPacket(final IncomingFlap result) {
      dispatch(result);
   } // onPacket(IncomingFlap)

   @Override
   public boolean processNext() throws IOException {
      if (shutDown) {
         return false;
      }
      final IncomingFlap flap;
      try {
         final FlapHeader header = readFlap();
         if (null == header) {
            return false;
         }
         flap = decode(header);
      }
      catch (EOFException e) {
         // The input ended inside a flap: nothing whole to hand on.
         return false;
      }
      onPacket(flap);
      return true;
   } // processNext()

   /**
    * Packet listeners come first and may stop the others; event listeners follow unless one of
    * them asked to stop all processing.
    */
   protected void dispatch(final IncomingFlap packet) {
      FlapPacket command = null;
      final FlapPacketFactory factory = packetFactory;
      if (null != factory) {
         try {
            command = factory.resolve(packet);
         }
         catch (RuntimeException e) {
            reportError(FlapErrorType.READ_ERROR, e, packet);
         }
      }
      final FlapPacketEvent event = new FlapPacketEvent(this, packet, command);
      for (final FlapPacketListener listener : packetListeners) {
         final FlapPacketListener.ListenerResult result;
         try {
            result = listener.onPacket(event);
         }
         catch (RuntimeException e) {
            reportError(FlapErrorType.LISTENER_ERROR, e, listener);
            continue;
         }
         if (FlapPacketListener.ListenerResult.STOP_PROCESSING_ALL == result) {
            return;
         }
         if (FlapPacketListener.ListenerResult.STOP_PROCESSING_LISTENERS == result) {
            break;
         }
      }
      for (final FlapEventListener listener : eventListeners) {
         try {
            listener.onEvent(event);
         }
         catch (RuntimeException e) {
            reportError(FlapErrorType.LISTENER_ERROR, e, listener);
         }
      }
   } // dispatch(IncomingFlap)

   protected void reportError(final FlapErrorType type, final Throwable reason) {
      reportError(type, reason, null);
   } // reportError(FlapErrorType, Throwable)

   protected void reportError(final FlapErrorType type, final Throwable reason, final Object extra) {
      logger.warn("FLAP " + type + (null != extra ? " at " + extra : ""), reason);
   } // reportError(FlapErrorType, Throwable, Object)

   @Override
   public void sendCommand(final FlapPacket command) {
      final IncomingFlap flap;
      try {
         synchronized (this) {
            flap = new IncomingFlap(seqnum, command);
            seqnum = (seqnum + 1) & 0x7fff;
         }
      }
      catch (IOException e) {
         reportError(FlapErrorType.SEND_ERROR, e, command);
         return;
      }
      send(flap);
   } // sendCommand(FlapPacket)

   @Override
   public void addPacketListener(final FlapPacketListener listener) {
      packetListeners.add(listener);
   } // addPacketListener(FlapPacketListener)

   @Override
   public void removePacketListener(final FlapPacketListener listener) {
      packetListeners.remove(listener);
   } // removePacketListener(FlapPacketListener)

   @Override
   public void addEventListener(final FlapEventListener listener) {
      eventListeners.add(listener);
   } // addEventListener(FlapEventListener)

   @Override
   public void removeEventListener(final FlapEventListener listener) {
      eventListeners.remove(listener);
   } // removeEventListener(FlapEventListener)

   @Override
   public void setPacketFactory(final FlapPacketFactory factory) {
      packetFactory = factory;
   } // setPacketFactory(FlapPacketFactory)

   /** Stops reading; listeners are dropped. */
   @Override
   public void shutdown() {
      shutDown = true;
      packetListeners.clear();
      eventListeners.clear();
   } // shutdown()
} // FlapProcessorBase
