package qnext.services.api;

/**
 * Listens for the closing of a <i>BroadcastNode</i>: its thread is shutting down.
 * 
 * @see BroadcastNode#addListener
 */
public interface BroadcastNodeListener 
{
  /**
   * Called once when the thread of the node shuts down
   * 
   * @param node Node closing
   */
  public void broadcastNodeClosing(BroadcastNode node);
}
