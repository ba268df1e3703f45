/*
 * Holds one pause flag and one request queue per SnacProcessor and dispatches requests on the
 * caller's thread. enqueue processes a request at once unless its queue is paused, in which case
 * the request is held; resume flushes held requests in arrival order. addQueue must run for a
 * processor before pause, resume, enqueue or clearQueue, because an unregistered processor yields
 * a null queue and synchronizing on it throws NullPointerException.
 */
package com.zalrelix.eim.service.snac.factory;


import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <code>ImmediateSnacQueueManager</code> is a {@link SnacQueueManager} that does not use any thread dispatching.
 */
public class ImmediateSnacQueueManager implements SnacQueueManager
{
   /**
    * Keys match by reference, so two distinct processors never share a queue even if they compare
    * equal.
    */
   private final Map<SnacProcessor, SnacQueue> queues = new IdentityHashMap<> ();

   public synchronized void addQueue (final SnacProcessor snacProcessor)
   {
      ((Map) queues).put (snacProcessor, new SnacQueue ());
   }

   public synchronized void removeQueue (final SnacProcessor snacProcessor)
   {
      queues.remove (snacProcessor);
   }

   private synchronized SnacQueue getQueue (final SnacProcessor snacProcessor)
   {
      return (SnacQueue) ((Map) queues).get (snacProcessor);
   }

   public void pause (final SnacProcessor snacProcessor)
   {
      final SnacQueue snacQueue = getQueue (snacProcessor);
      synchronized (snacQueue)
      {
         snacQueue.paused = true;
      }
   }

   public void resume (final SnacProcessor snacProcessor)
   {
      final List sendList;

      final SnacQueue snacQueue = getQueue (snacProcessor);
      synchronized (snacQueue)
      {
         snacQueue.paused = false;
         // Copied and cleared under the queue lock so processing happens without holding it.
         sendList = new ArrayList<> (snacQueue.queue);
         snacQueue.queue.clear ();
      }

      for (final Iterator iter = sendList.iterator (); iter.hasNext ();)
      {
         final Request snacRequest = (Request) iter.next ();

         // Remove it prior to dispatching.
         iter.remove ();

         // Don't queue it.
         dispatchRequest (snacProcessor, snacRequest);
      }
   }

   /**
    * Runs synchronously; any exception from process reaches the caller of enqueue or resume.
    */
   protected static void dispatchRequest (final SnacProcessor snacProcessor, final Request snacRequest)
   {
      snacProcessor.process (snacRequest);
   }

   public void enqueue (final SnacProcessor snacProcessor, final Request snacRequest)
   {
      boolean sendNow = false;

      final SnacQueue snacQueue = getQueue (snacProcessor);
      synchronized (snacQueue)
      {
         if (snacQueue.paused)
            ((LinkedList) snacQueue.queue).addLast (snacRequest);
         else
            sendNow = true;
      }

      // Dispatch happens after the queue lock is released.
      if (sendNow)
         dispatchRequest (snacProcessor, snacRequest);
   }

   /**
    * Locks the manager, then the queue; the pause flag is left unchanged.
    */
   public synchronized void clearQueue (final SnacProcessor snacProcessor)
   {
      final SnacQueue snacQueue = getQueue (snacProcessor);
      synchronized (snacQueue)
      {
         snacQueue.queue.clear ();
      }
   }

   /** Redefined to return additional information. */
   @Override
   public String toString ()
   {
      return "ImmediateSnacQueueManager: queues=" + queues;
   }

   // ---------------------------------------------------------------------------------------------

   /**
    * <code>SnacQueue</code> contains a request queue.
    */
   private static class SnacQueue
   {
      /**
       * Starts unpaused, so requests are processed immediately until pause is called.
       */
      private boolean paused = false;
      private final LinkedList<Request> queue = new LinkedList<> ();

      /** Redefined to return additional information. */
      @Override
      public String toString ()
      {
         return "SnacQueue: paused=" + paused + ", queue=" + queue;
      }
   }
}
