/*
 * Keeps a set of peer event listeners and delivers each posted event to all of them. Registration
 * is synchronized on the handler. postEvent copies the list under that lock and then calls each
 * listener outside it, inside a Runnable given to Toolbox.invokeAndWait, so a listener may add or
 * remove listeners during delivery without disturbing the loop.
 */
package qnext.client.events;

import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;

public final class PeerEventHandler
{
   private ArrayList listeners = new ArrayList();

   public synchronized boolean addListener(PeerEventListener listener)
   {
      try
      {
         // Duplicates are refused, so a listener added twice still gets each event once and the
         // second add returns false.
         if (listeners.contains(listener))
         {
            return false;
         }
         else
         {
            return listeners.add(listener);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }

   public synchronized boolean removeListener(PeerEventListener listener)
   {
      try
      {
         return listeners.remove(listener);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }

   public void postEvent(final PeerEvent event)
   {
      Toolbox.invokeAndWait( new Runnable()
      {
         public void run()
         {
            Object[] items;
            synchronized (PeerEventHandler.this)
            {
               items = listeners.toArray();
            }
            for (int i = 0; i < items.length; i++)
            {
               ((PeerEventListener)items[i]).updateEvent(event);
            }
         }
      });
   }


}
