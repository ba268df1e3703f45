/*
 * Event that carries a FLAP packet event together with the SNAC processor, the SNAC packet and the
 * command built from that packet. Subclasses copy an existing event through the protected copy
 * constructor and add their own data.
 */
package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.util.exception.Preconditions;

/**
 * <code>SnacPacketEvent</code> is the base SNAC packet event.
 */
public class SnacPacketEvent extends FlapPacketEvent
{
   private final SnacProcessor snacProcessor;
   private final SnacPacket snacPacket;
   private final SnacCommand snacCommand;

   protected SnacPacketEvent (final SnacPacketEvent orig)
   {
      // Passes orig as the FLAP event as well, so the FLAP part is copied from the same object.
      this (orig, orig.snacProcessor, orig.snacPacket, orig.snacCommand);
   }

   protected SnacPacketEvent (final FlapPacketEvent flapEvent, final SnacProcessor snacProcessor, final SnacPacket snacPacket, final SnacCommand snacCommand)
   {
      super (flapEvent);

      Preconditions.checkNotNull (snacProcessor, "snacProcessor");
      Preconditions.checkNotNull (snacPacket, "snacPacket");
      this.snacProcessor = snacProcessor;
      this.snacPacket = snacPacket;
      // The command is not null-checked, unlike the processor and packet, so it may be null.
      this.snacCommand = snacCommand;
   }

   public final SnacProcessor getSnacProcessor ()
   {
      return snacProcessor;
   }

   public final SnacPacket getSnacPacket ()
   {
      return snacPacket;
   }

   public final SnacCommand getSnacCommand ()
   {
      return snacCommand;
   }

   /** Redefined to add additional information. */
   @Override
   public String toString ()
   {
      return "SnacPacketEvent: snacProcessor=" + snacProcessor + ", snacPacket=" + snacPacket + ", snacCommand=" + snacCommand + " - " + super.toString ();
   }
}
