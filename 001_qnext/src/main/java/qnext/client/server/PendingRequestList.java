package qnext.client.server;

import java.util.ArrayList;

/**
 * The requests sent to peers that wait for an answer, by request id. The answer's handler finds
 * its request here (findRequest) and takes it out (removeRequest); requests older than
 * PendingRequest.TIMEOUT_MILLIS are dropped, their callbacks told of the failure.
 */
public class PendingRequestList {

   private final ArrayList requests = new ArrayList();

   /** A new request of that kind (PendingRequest.KIND_...), with an id no other request has. */
   public PendingRequest create(int kind) {
      removeExpired();
      synchronized (this) {
         PendingRequest request = new PendingRequest(this,kind);
         requests.add(request);
         return request;
      }
   }

   public synchronized PendingRequest findRequest(int requestId) {
      for (int i = 0; i < requests.size(); i++) {
         PendingRequest r = (PendingRequest)requests.get(i);
         if (r.getRequestId() == requestId) {
            return r;
         }
      }
      return null;
   }

   public synchronized boolean removeRequest(PendingRequest request) {
      return requests.remove(request);
   }

   public synchronized int size() {
      return requests.size();
   }

   /**
    * Drops the expired requests; the callback of each is told that it failed (outside the lock).
    */
   public void removeExpired() {
      ArrayList expired = new ArrayList();
      synchronized (this) {
         for (int i = requests.size() - 1; i >= 0; i--) {
            PendingRequest r = (PendingRequest)requests.get(i);
            if (r.isExpired()) {
               requests.remove(i);
               expired.add(r);
            }
         }
      }
      for (int i = 0; i < expired.size(); i++) {
         ((PendingRequest)expired.get(i)).notifyCallback(false);
      }
   }

}
