package com.zalrelix.utility;

/**
 * Work that runs off the event thread on a thread of its own. Subclasses put the work in
 * performTask; an exception it throws is printed and ends only this task.
 */
public abstract class BackgroundTask extends Thread {

   private static ThreadGroup defaultGroup = null;

   public BackgroundTask(String name, boolean daemon) {
      super(defaultGroup != null && !defaultGroup.isDestroyed() ? defaultGroup : Thread.currentThread().getThreadGroup(),name);
      setDaemon(daemon);
   }

   /**
    * Tasks built after this call run in the given group.
    */
   public static void setThreadGroup(ThreadGroup group) {
      defaultGroup = group;
   }

   public abstract void performTask();

   @Override
   public final void run() {
      try {
         performTask();
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

}
