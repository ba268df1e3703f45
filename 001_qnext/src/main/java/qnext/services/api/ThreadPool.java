package qnext.services.api;

import qnext.services.threadpool.ThreadHandler;

/**
 * A plug-in's pool of threads, made by <i>PeerMenuAPI.createThreadPool</i>.
 */
public final class ThreadPool 
{
  private final ThreadHandler handler;
  
  public ThreadPool(ThreadHandler handler)
  { this.handler = handler; }
}
