package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import java.util.LinkedList;

/**
 * Runs an action of the user interface off the event thread, then reports its end back on the
 * event thread. The actions run one after the other, in the order they were executed, on the one
 * action worker that register starts.
 */
public class ActionTask
{
   /**
    * An action that takes time (a server request, a file operation...).
    */
   public interface Action
   {
      /**
       * The work, run on the action worker.
       */
      void perform(ClientContext context) throws Exception;

      /**
       * Run on the event thread once perform returned.
       *
       * @param failure what perform threw, or null when it ended normally
       */
      void finished(ClientContext context, Throwable failure);
   }

   private static final LinkedList queue = new LinkedList();
   private static Thread worker = null;
   private static int running = 0;

   private final ClientContext context;
   private final Action action;

   public ActionTask(ClientContext context, Action action)
   {
      this.context = context;
      this.action = action;
   }

   /**
    * True while the action worker runs.
    */
   public static synchronized boolean isRegistered()
   {
      return worker != null && worker.isAlive();
   }

   /**
    * Starts the action worker. It is a daemon, so it never holds the client open.
    */
   public static synchronized void register()
   {
      if (isRegistered())
      {
         return;
      }
      worker = new Thread("Action task worker")
      {
         @Override
         public void run()
         {
            while (true)
            {
               ActionTask task;
               synchronized (queue)
               {
                  while (queue.isEmpty())
                  {
                     try
                     {
                        queue.wait();
                     }
                     catch (InterruptedException exc)
                     {
                        return;
                     }
                  }
                  task = (ActionTask)queue.removeFirst();
                  running++;
               }
               try
               {
                  task.run();
               }
               finally
               {
                  synchronized (queue)
                  {
                     running--;
                  }
               }
            }
         }
      };
      worker.setDaemon(true);
      worker.start();
   }

   /**
    * True while an action is queued or running.
    */
   public static boolean isBusy()
   {
      synchronized (queue)
      {
         return running > 0 || !queue.isEmpty();
      }
   }

   /**
    * Queues the action for the worker, starting the worker when it does not run yet.
    */
   public void execute()
   {
      register();
      synchronized (queue)
      {
         queue.addLast(this);
         queue.notifyAll();
      }
   }

   private void run()
   {
      Throwable failure = null;
      try
      {
         action.perform(context);
      }
      catch (Throwable exc)
      {
         failure = exc;
      }
      final Throwable result = failure;
      Toolbox.invokeLater(new Runnable()
      {
         public void run()
         {
            action.finished(context, result);
         }
      });
   }
}
