package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.util.exception.Preconditions;

/**
 * <code>SnacRequestSentEvent</code> contains information about a SNAC request that was sent.
 */
public class SnacRequestSentEvent
{
   /**
    * Immutable: every field is final and set only in the constructor.
    */
   private final FlapProcessor flapProcessor;
   private final SnacProcessor snacProcessor;
   private final Request request;
   private final long sentTime;

   /**
    * Both processors and the request are required and checked for null. sentTime is stored as
    * given, with no unit or range check.
    */
   protected SnacRequestSentEvent (final FlapProcessor flapProcessor, final SnacProcessor snacProcessor, final Request request, final long sentTime)
   {
      Preconditions.checkNotNull (flapProcessor, "flapProcessor");
      Preconditions.checkNotNull (snacProcessor, "snacProcessor");
      Preconditions.checkNotNull (request, "request");

      this.flapProcessor = flapProcessor;
      this.snacProcessor = snacProcessor;
      this.request = request;
      this.sentTime = sentTime;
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

   /** Returns the time the request was sent. */
   public long getSentTime ()
   {
      return sentTime;
   }

   /** Redefined to return additional information. */
   @Override
   public String toString ()
   {
      return "SnacRequestSentEvent: flapProcessor=" + flapProcessor + ", snacProcessor=" + snacProcessor + ", request=" + request + ", sentTime=" + sentTime;
   }
}
