/*
 * Describes one outstanding request of one of five kinds. It carries a random id that is unique
 * within a PendingRequestList at creation time and a creation time that drives a five-minute
 * expiry. It also holds an optional payload and integer params, a completion callback, an
 * associated peer thread, and an enabled flag that starts true.
 */
package qnext.client.server;

public class PendingRequest {
  /**
   * 1000 * 60 * 5 = 300000 ms, five minutes.
   */
  public static final int TIMEOUT_MILLIS = 1000 * 60 * 5;

  public static final int KIND_LIVE = 1;
  public static final int KIND_ACCOUNT = 2;
  public static final int KIND_HELP = 3;
  public static final int KIND_FRIEND = 4;
  public static final int KIND_ZONE = 5;

  private int kind;
  private int requestId;
  private long createdAt;

  private Object[] payload = null;
  private int[] params = null;
  private ConnectCallback callback = null;
  private PeerThread thread = null;
  private boolean enabled = true;

  public interface ConnectCallback {
    public void connectCallback(PendingRequest request, boolean success);
  }

  public PendingRequest(PendingRequestList requests, int kind) {
    this.kind = kind;
    this.createdAt = System.currentTimeMillis();

    // Pick a random positive id that is not in use yet
    while (true) {
      // Math.random() is in [0,1), so the cast gives 0 to 2147483645 and the id falls in 1 to
      // 2147483646, never 0; e.g. 0.5 gives 1073741823 + 1 = 1073741824.
      this.requestId = (int) (Math.random() * (Integer.MAX_VALUE - 1)) + 1;
      // Uniqueness is checked only against requests already in the list when this one is built; a
      // collision simply draws again.
      if (requests.findRequest(requestId) == null)
        break;
    }
  }

  protected boolean isExpired() {
    long currentTime = System.currentTimeMillis();
    // Strictly greater, so a request exactly 300000 ms old is not yet expired.
    return (currentTime - createdAt > PendingRequest.TIMEOUT_MILLIS);
  }

  public int getKind() {
    return this.kind;
  }

  public int getRequestId() {
    return this.requestId;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setCallback(ConnectCallback callback) {
    this.callback = callback;
  }

  public void setThread(PeerThread thread) {
    this.thread = thread;
  }

  public PeerThread getThread() {
    return this.thread;
  }

  /**
   * Passes status through to the callback if one is set and always returns true.
   */
  public boolean notifyCallback(boolean status) {
    boolean success = true;
    if (this.callback != null) {
      callback.connectCallback(this, status);
    }
    return success;
  }

  public void setPayload(Object[] payload) {
    this.payload = payload;
  }

  public Object[] getPayload() {
    return payload;
  }

  public void setParams(int[] params) {
    this.params = params;
  }

  public int[] getParams() {
    return params;
  }

}
