package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.util.exception.Preconditions;

/**
 * A SNAC command to send, with the listener told when it went out, when replies come and when
 * it timed out. The request id and send time are set by the processor that sends it.
 */
public class Request
{
   /** Seconds to wait for a reply by default. */
   public static final int DEFAULT_TTL = 20;

   /**
    * Told what happens to a request; every method may be called on the processor's thread.
    */
   public interface Listener
   {
      void onSent (SnacRequestSentEvent event);

      void onResponse (SnacResponseEvent event);

      void onTimeout (SnacRequestTimeoutEvent event);
   }

   private final SnacCommand command;
   private final Listener listener;
   private final int ttl;
   private long reqid = -1;
   private long sentTime = -1;

   public Request (final SnacCommand command, final Listener listener)
   {
      this (command, listener, DEFAULT_TTL);
   }

   public Request (final SnacCommand command, final Listener listener, final int ttl)
   {
      Preconditions.checkNotNull (command, "command");
      this.command = command;
      this.listener = listener;
      this.ttl = ttl;
   }

   public final SnacCommand getCommand ()
   {
      return command;
   }

   /** May be null: nobody waits for the outcome. */
   public final Listener getListener ()
   {
      return listener;
   }

   /** Seconds to wait for a reply; zero or less waits for ever. */
   public final int getTtl ()
   {
      return ttl;
   }

   public final synchronized long getReqid ()
   {
      return reqid;
   }

   public final synchronized long getSentTime ()
   {
      return sentTime;
   }

   final synchronized void sent (final long reqid, final long sentTime)
   {
      this.reqid = reqid;
      this.sentTime = sentTime;
   }

   @Override
   public String toString ()
   {
      return "Request: command=" + command + ", reqid=" + reqid + ", ttl=" + ttl;
   }
}
