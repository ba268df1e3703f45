package com.zalrelix.utility;

/**
 * A lock that is not bound to a block: one thread takes it, and it stays taken until released,
 * from that thread or another.
 */
public class LockObject {

   private Thread owner = null;

   /**
    * Waits until the lock is free, then takes it for the calling thread.
    */
   public synchronized void waitForLock() {
      boolean interrupted = false;
      while (owner != null) {
         try {
            wait();
         } catch (InterruptedException exc) {
            interrupted = true;
         }
      }
      owner = Thread.currentThread();
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Takes the lock only when it is free. True when this call took it.
    */
   public synchronized boolean acquireIfUnlocked() {
      if (owner != null) {
         return false;
      }
      owner = Thread.currentThread();
      return true;
   }

   public synchronized boolean isOwner() {
      return owner == Thread.currentThread();
   }

   public synchronized boolean isLocked() {
      return owner != null;
   }

   public synchronized void releaseLock() {
      owner = null;
      notifyAll();
   }

}
