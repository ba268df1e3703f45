/*
 * Keeps a first-in, first-out queue of HttpExchange entries, each pairing a request with its
 * listener. Nearly every method works on the head: add appends, while onSending, markSent,
 * onRequestSent, setResponse, getResponse and getOutputStream move or read the head's state.
 * removeExecuted and removeExecuting pop the head only when its state matches. Methods synchronize
 * on this object even though the queue is concurrent, so a check and the following change see the
 * same head. resetAll marks entries canceled; fail and pollListener remove canceled ones and hand
 * back their listeners, and drainAll removes everything.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestQueue implements HttpTransactionContext {

  /**
   * ConcurrentLinkedQueue.size walks the whole queue, so hasRequests, toString and checkNotEmpty
   * cost time in proportion to its length.
   */
  private final Queue<HttpExchange> queue = new ConcurrentLinkedQueue<HttpExchange>();

  /**
   * Both flags are read once when the class loads; changing logger settings later does not affect
   * them.
   */
  protected final static boolean DEBUG_LOG = CommLogger.getLogger().getTag("HttpRequestQueue", false);
  protected final static boolean WARN_LOG = CommLogger.getLogger().canLogWarn("HTTPCln");
  /**
   * Appears first in every describe message, so log lines from different queues can be told apart.
   */
  private final long queueId;

  public RequestQueue(long queueId) {
    this.queueId = queueId;
  }

  final synchronized void add(HttpRequest msg, IHttpResponseListener callback) {
    final HttpExchange exchange = new HttpExchange(msg, callback);
    if (DEBUG_LOG) {
      CommLogger.getLogger().traceInfo("HTTPCln", describe("Add request ", exchange.getRequest()));
    }
    queue.add(exchange);
  }

  final synchronized IHttpResponseListener peekListener() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    // element throws NoSuchElementException on an empty queue; checkNotEmpty above only logs that
    // case.
    return queue.element().getListener();
  }

  public final synchronized HttpRequest getRequest() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    return queue.element().getRequest();
  }

  /**
   * Returns and removes the head only when it is being canceled. Otherwise it returns null and
   * leaves the queue as it was, including when the queue is empty.
   */
  public final synchronized IHttpResponseListener pollListener() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    HttpExchange exchange = this.queue.peek();
    if (null != exchange && exchange.isCanceling()) {
      // remove canceled and remove it from the queue
      this.queue.remove();
      return exchange.getListener();
    } else {
      return null;
    }
  }

  /**
   * With executed true the head is popped only once its response was received; with false, only
   * while it is in flight. Otherwise, or when the queue is empty, it logs and returns null. The
   * content stream is disposed before removal, so a dispose IOException propagates and leaves the
   * head in the queue.
   */
  private final ListenerResponsePair removeRequest(boolean executed) throws IOException {
    synchronized (this) {
      // Remove request from queue and return request's listener
      HttpExchange exchange = queue.peek();
      if (null != exchange) {
        if ((executed && exchange.isResponseReceived()) ||
            (!executed && exchange.isInFlight())) {

          exchange.getRequest().getContentIn().dispose();

          queue.remove();
          return new ListenerResponsePair(exchange.getListener(), exchange.getResponse());
        } else {
          CommLogger.getLogger().
              traceInfo("HTTPCln", describe("Current queue elemet", exchange.getRequest())
              + " did not mach thre remove criteria " + (executed ? "executed" : "executing"));
        }
      } else {
        CommLogger.getLogger().traceInfo("HTTPCln", "Triing to remove from empty queue ");
      }
      return null;
    }
  }

  final ListenerResponsePair removeExecuted() throws IOException {
    return removeRequest(true);
  }

  final ListenerResponsePair removeExecuting() throws IOException {
    return removeRequest(false);
  }
  
  public final synchronized HttpResponse getResponse() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    HttpExchange exchange = this.queue.element();
    if (DEBUG_LOG) {
      if (null != exchange && null != exchange.getRequest()) {
        CommLogger.getLogger().traceInfo("HTTPCln", describe("Create responses", exchange.getRequest()));
      } else {
        CommLogger.getLogger().traceWarn("HTTPCln", describe("Create response empty queue!", null));
      }
    }
    return exchange.createResponse();
  }

  /**
   * Only logs, never throws; the caller's following element call is what fails on an empty queue.
   */
  private void checkNotEmpty() {
    if (this.queue.size() == 0) {
      CommLogger.getLogger().traceInfo("HTTPCln", this.describe("Trying to get queue elemet while queue is empty ", null));
    }
  }

  /**
   * Replaces the head's request with msg, so later reads of the head see this message.
   */
  final synchronized void markSent(HttpRequest msg) {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    queue.element().setRequest(msg);
  }

  synchronized void setResponse(HttpResponse response) {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    queue.element().onResponseReceived(response);
  }

  synchronized boolean hasRequests() {
    return this.queue.size() != 0;
  }

  
  /**
   * Canceled entries are collected and removed under the lock, and error is called only after the
   * lock is released, so listener code runs without holding this queue's monitor. Entries that are
   * not canceled stay queued. A dispose failure is only logged, so that entry is still removed and
   * notified.
   */
  void fail(
    final Throwable e) {
    final List<IHttpResponseListener> listeners = new ArrayList<IHttpResponseListener>(this.queue.size());
    // Notify about failure callback of pending requests
    synchronized (this) {
      final Iterator<HttpExchange> i = this.queue.iterator();
      for (; i.hasNext();) {
        final HttpExchange exchange = i.next();
        if (exchange.isCanceling()) {
          HttpRequest cureq = exchange.getRequest();
          try {
            cureq.getContentIn().dispose();
          } catch (IOException e2) {
            CommLogger.getLogger().traceWarn("HTTPCln",
                describe("Error while tring to dispose content for ", exchange.getRequest()), e2);
          }

          if (DEBUG_LOG) {
            CommLogger.getLogger().traceInfo("HTTPCln", describe("Removing request", exchange.getRequest()));
          }

          listeners.add(exchange.getListener());
          i.remove();
        }
      }
    }

    final Iterator<IHttpResponseListener> i = listeners.iterator();
    while (i.hasNext()) {
      i.next().error(e);
    }
  }

  /**
   * True only when a head exists and reports isRequestCreated; an empty queue gives false.
   */
  synchronized boolean isReadyToSend(boolean verbose) {
    boolean ready = false;
    if (queue.size() > 0) {
      ready = queue.element().isRequestCreated();
    }
    if (DEBUG_LOG && verbose) {
      CommLogger.getLogger().traceInfo("HTTPCln", describe("Ready to send new request=" + ready, null));
    }
    return ready;
  }
  
  private final String describe(String message, HttpRequest req){
    StringBuilder sb = new StringBuilder(256);
    sb.append('[').append(queueId);
    if(null != req){
      sb.append('/').append(req.getId());
    }
    sb.append("]: ");
    sb.append(message).append(' ');
    if(req != null){
      sb.append(req.getMethod()).append(' ');
      sb.append(req.getUrl()).append(' ').append(DbgEx.toString(req));
    }
    return sb.toString();
  }

  synchronized void onRequestSent() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    HttpExchange exchange = this.queue.element();
    if (DEBUG_LOG) {
      if (null != exchange && null != exchange.getRequest()) {
        CommLogger.getLogger().traceInfo("HTTPCln", describe("Request sent", exchange.getRequest()));
      } else {
        CommLogger.getLogger().traceWarn("HTTPCln", describe("Sent request empty queue!", null));
      }
    }
    exchange.markRequestSent();
  }

  
  synchronized void onSending() {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    HttpExchange exchange = this.queue.element();
    if (DEBUG_LOG) {
      if (null != exchange && null != exchange.getRequest()) {
        CommLogger.getLogger().traceInfo("HTTPCln", describe("Sending request", exchange.getRequest()));
      } else {
        CommLogger.getLogger().traceWarn("HTTPCln", describe("Sending request empty queue!", null));
      }
    }
    exchange.markRequestSending();
  }

  
  /**
   * The head first checks that response matches its state, and only then hands out its output
   * stream.
   */
  synchronized OutputStream getOutputStream(HttpResponse response) throws IOException {
    if (WARN_LOG) {
      checkNotEmpty();
    }
    HttpExchange exchange = this.queue.element();
    exchange.checkResponseState(response);
    return exchange.getOutputStream();
  }

  
  /**
   * False on an empty queue or a head without a request.
   */
  synchronized boolean hasPendingResponse() {
    final HttpExchange exchange = this.queue.peek();
    if (null != exchange && null != exchange.getRequest()) {
      return exchange.hasOutputStream();
    }
    return false;
  }

  /**
   * Calling the synchronized hasRequests and getRequest from here is allowed because Java monitors
   * are reentrant.
   */
  synchronized String describeQueue(String remoteHost) {
    final StringBuilder sb = new StringBuilder(256);
    sb.append(remoteHost).append(' ');
    if (hasRequests()) {
      final HttpRequest request = getRequest();
      sb.append(request.getMethod()).append(' ');
      sb.append(this.queue.element().toString()).append(' ');
      sb.append(request.getUrl()).append(' ').append(DbgEx.toString(request));
    } else {
      sb.append("is empty");
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "size=" + this.queue.size();
  }

  /**
   * Only marks every entry canceled without removing any; fail or pollListener take them out
   * later.
   */
  synchronized void resetAll() {
    for (HttpExchange exchange : queue) {
      exchange.cancel();
    }

  }
  
  /**
   * Removes every entry whatever its state and returns the listeners without notifying them,
   * leaving that to the caller. A dispose failure is only logged and does not stop the removal.
   */
  synchronized List<IHttpResponseListener> drainAll(){
    final List<IHttpResponseListener> listeners = new ArrayList<IHttpResponseListener>(this.queue.size());
    // Notify about failure callback of pending requests
    Iterator<HttpExchange> i = this.queue.iterator();
    for (; i.hasNext();) {
      final HttpExchange exchange = i.next();
      HttpRequest cureq = exchange.getRequest();
      try {
        cureq.getContentIn().dispose();
      } catch (IOException e2) {
        CommLogger.getLogger().traceWarn("HTTPCln",
            describe("Error while tring to dispose content for ", exchange.getRequest()), e2);
      }

      if (DEBUG_LOG) {
        CommLogger.getLogger().traceInfo("HTTPCln", describe("Removing request", exchange.getRequest()));
      }

      listeners.add(exchange.getListener());
      i.remove();
    }
    return listeners;
  }

}
