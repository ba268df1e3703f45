package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.util.exception.Preconditions;

/**
 * <code>SnacRequestTimeoutEvent</code> contains information about a SNAC response that has timed out.
 */
public class SnacRequestTimeoutEvent
{
   /**
    * Immutable: every field is final and set only in the constructor.
    */
   private final FlapProcessor flapProcessor;
   private final SnacProcessor snacProcessor;
   private final Request request;
   private final int ttl;

   /**
    * Both processors and the request are required and checked for null. ttl is stored unchecked,
    * so zero or negative values pass through.
    */
   protected SnacRequestTimeoutEvent (final FlapProcessor flapProcessor, final SnacProcessor snacProcessor, final Request request, final int ttl)
   {
      Preconditions.checkNotNull (flapProcessor, "flapProcessor");
      Preconditions.checkNotNull (snacProcessor, "snacProcessor");
      Preconditions.checkNotNull (request, "request");

      this.flapProcessor = flapProcessor;
      this.snacProcessor = snacProcessor;
      this.request = request;
      this.ttl = ttl;
   }

   /** Returns the FLAP processor. */
   public FlapProcessor getFlapProcessor ()
   {
      return flapProcessor;
   }

   /** Returns the SNAC processor. */
   public SnacProcessor getSnacProcessor ()
   {
      return snacProcessor;
   }

   /** Returns the request that was sent. */
   public Request getRequest ()
   {
      return request;
   }

   /** Returns the time to live that was exceeded. */
   public int getTtl ()
   {
      return ttl;
   }

   /** Redefined to return additional information. */
   @Override
   public String toString ()
   {
      return "SnacRequestTimeoutEvent: flapProcessor=" + flapProcessor + ", snacProcessor=" + snacProcessor + ", request=" + request + ", ttl=" + ttl;
   }
}
