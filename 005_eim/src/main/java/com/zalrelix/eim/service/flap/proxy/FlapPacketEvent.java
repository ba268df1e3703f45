/*
 * Immutable record of one received FLAP: the processor it came through, the raw IncomingFlap and
 * the FlapPacket resolved from it. Both constructors are protected, so events are built by
 * subclasses or by code in this package.
 */
package com.zalrelix.eim.service.flap.proxy;

import com.zalrelix.eim.util.exception.Preconditions;

public class FlapPacketEvent {

   private final FlapProcessor processor;
   private final FlapPacket    command;
   private final IncomingFlap    packet;

   /**
    * Copies the three references from an existing event, so a subclass can wrap that event without
    * checking its fields again.
    */
   protected FlapPacketEvent(final FlapPacketEvent other)
   {
      Preconditions.checkNotNull(other, "other");
      processor = other.processor;
      command   = other.command;
      packet    = other.packet;
   } // FlapPacketEvent(FlapPacketEvent)

   protected FlapPacketEvent(
         final FlapProcessor processor,
         final IncomingFlap packet,
         final FlapPacket command)
   {
      // Processor and packet must be non-null. Command is not checked and may be null, which
      // toString prints as "null".
      Preconditions.checkNotNull(processor, "processor");
      Preconditions.checkNotNull(packet, "packet");
      this.processor = processor;
      this.packet    = packet;
      this.command   = command;
   } // FlapPacketEvent(FlapProcessor, IncomingFlap, FlapPacket)

   public final FlapProcessor getProcessor() {
      return processor;
   } // getProcessor()

   public final IncomingFlap getPacket() {
      return packet;
   } // getPacket()

   public final FlapPacket getCommand() {
      return command;
   } // getCommand()

   @Override
   public String toString() {
      return new StringBuilder()
         .append("FlapPacketEvent: ")
         .append("flapProcessor=")
         .append(processor)
         .append(", flapCommand=")
         .append(command)
         .append(", flapPacket=")
         .append(packet)
      .toString()
      ;
   } // toString()
} // FlapPacketEvent
