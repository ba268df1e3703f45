package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.util.exception.Preconditions;

/**
 * <code>SnacResponseEvent</code> is notification that a response was received for a specific request.
 */
public class SnacResponseEvent extends SnacPacketEvent
{
   private final Request request;

   /**
    * Copies the packet data from orig and attaches the request it answers. The request must be
    * non-null.
    */
   protected SnacResponseEvent (final SnacPacketEvent orig, final Request request)
   {
      super (orig);

      Preconditions.checkNotNull (request, "request");
      this.request = request;
   }

   public final Request getRequest ()
   {
      return request;
   }

   /** Redefined to add additional information. */
   @Override
   public String toString ()
   {
      return "SnacResponseEvent: request=" + request + " - " + super.toString ();
   }
}
