package qnext.client;

import qnext.client.explorer.eim.EIMCheck;
import qnext.client.server.ClientContext;

/**
 * Initializes a new thread
 * </p><p>
 * Thread used to run after the application load.
 * </p><p>
 *
 */
public class StartupThread extends Thread
{
   /**
    * Reference to the app context
    */
   private ClientContext appContext = null;

   /**
    * Constructor
    * </p><p>
    * @param appContext Reference to the client context of this session
    */
   public StartupThread(ClientContext appContext)
   {
      setName("Qnext startup thread");
      // A daemon thread, so it does not keep the JVM alive.
      setDaemon(true);
      this.appContext = appContext;
   }
   
   /**
    * Implements the actual run method for this object.  Starts the server and IP
    * workers, waits for both to finish and then initializes EIM.
    */
   @Override
   public synchronized void run()
   {
      // Create an intialize server work
      ServerInitWorker serverWorker = new ServerInitWorker();
      // Both workers run in parallel. EIM starts only after both have set finished.
      serverWorker.start();
      IpInitWorker ipWorker = new IpInitWorker();
      ipWorker.start();
      // Check for worker completion
      while(serverWorker.finished == false || ipWorker.finished == false)
      {
         // wait() needs this object's monitor, which the synchronized run holds; the workers wake
         // it through notifyWorkers on the same object. The loop checks both flags again, so early
         // wakeups and interrupts just wait again.
         try{wait();}
         catch(InterruptedException ie){}
      }
      // This runs even when a worker has marked startup as failed.
      new EIMCheck().initializeEIM(appContext);
   }
   
   /**
    * Notify the that a task was completed
    */
   private synchronized void notifyWorkers()
   {
      notifyAll();
   }
   
   /**
    * Worker for initializing the server
    */
   private class ServerInitWorker extends Thread
   {
      /** Thread has finished */
      private boolean finished = false;
      
      /** Creates a serverWorker thread */
      private ServerInitWorker()
      {
         setName("Qnext initialize server worker thread");
      }
      
      /**
       * Runs the thread, will call the initialize server method
       */
      @Override
      public void run()
      {
         try
         {
            appContext.mainWindow.setSplashMessage(Qnext.getString("splash.start.services"));
            if(appContext.initializeServer() == false)
               appContext.mainWindow.setStartupFailed(true);
         }
         catch(Exception exc)
         {
            exc.printStackTrace();
         }
         // Set after the try, so an exception still counts as finished and the startup thread is
         // not left waiting.
         finished = true;
         // The flag is set before notifying, so the woken loop sees it.
         notifyWorkers();
      }
   }
   
   /**
    * Worker for initializing the user ip
    */
   private class IpInitWorker extends Thread
   {
      /** Thread has finished */
      private boolean finished = false;
      
      /** Creates an IP worker thread */
      private IpInitWorker()
      {
         setName("Initialize user IP worker thread");
      }
      
      /**
       * Runs the thread, will call the initialize IP method
       */
      @Override
      public void run()
      {
         try
         {
            // A result of zero is treated as a failed startup.
            if(appContext.getAddressManager().initializeAddresses(false) == 0)
            {
               System.err.println("Critical error in primary IP chain initialization");
               appContext.mainWindow.setStartupFailed(true);
            }
         }
         catch(Exception exc)
         {
            exc.printStackTrace();
         }
         finished = true;
         notifyWorkers();
      }
   }
}
