package com.zalrelix.eim.service.flap.proxy;

/**
 * Listeners see each decoded packet in turn. The returned ListenerResult decides whether later
 * listeners, or any further processing, follow.
 */
public interface FlapPacketListener {
   /**
    * The result of a call to <code>onPacket(FlapPacketEvent)</code>.
    *
    * @see FlapPacketListener
    */
   public enum ListenerResult {
      /**
       * This constant is used to indicate that no further listeners
       * should process the packet.
       *
       * @see FlapPacketListener
       */
      STOP_PROCESSING_LISTENERS,

      /**
       * This constant is used to indicate that a listener has processed the
       * raw FLAP and that processing should continue with other listeners.
       *
       * @see FlapPacketListener
       */
      CONTINUE_PROCESSING,

      /**
       * This constant is used to indicate that a listener has processed the
       * raw FLAP and that processing should stop completely.
       *
       * @see FlapPacketListener
       */
      STOP_PROCESSING_ALL
   }

   /**
    * Delivers a fully decoded FLAP packet for processing.
    *
    * @param flapPacketEvent The fully decoded FLAP packet
    *
    * @return a ListenerResult describing the result of listener processing
    *
    * @see FlapPacketEvent
    */
   public ListenerResult onPacket(FlapPacketEvent flapPacketEvent);

} // FlapPacketListener
