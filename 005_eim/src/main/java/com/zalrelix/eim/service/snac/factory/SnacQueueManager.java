package com.zalrelix.eim.service.snac.factory;

/**
 * Decides when the requests of each SNAC processor are sent: at once, or held while the
 * processor is paused.
 */
public interface SnacQueueManager
{
   void addQueue (SnacProcessor snacProcessor);

   void removeQueue (SnacProcessor snacProcessor);

   void pause (SnacProcessor snacProcessor);

   void resume (SnacProcessor snacProcessor);

   void enqueue (SnacProcessor snacProcessor, Request snacRequest);

   void clearQueue (SnacProcessor snacProcessor);
}
