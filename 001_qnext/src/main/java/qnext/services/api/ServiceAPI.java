package qnext.services.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;

/**
 * Class managing the processing interface of a service, the local side of a zone that remote
 * peers connect to.
 * <p/>
 * Threads are named by their thread ID, which is the user ID of the peer at the other end; the
 * service itself runs under the local user's ID.
 */
public final class ServiceAPI extends CommonAPI
{
  /**
   * Creates a <i>ServiceAPI</i> for a service of the local client.
   * 
   * @param server Local server object
   */
  public ServiceAPI(ClientContext server)
  { setServer(server); }

  /**
   * Returns the thread ID the service runs under: the local user's ID.
   * 
   * @return Local thread ID
   */
  public int getServerThreadID()
  { return(server.getAccountManager().getLocalUid()); }

  /**
   * Returns the active thread ID of a node.
   * 
   * @param b BroadcastNode reference
   * 
   * @return The active thread ID or -1 if not found
   */
  public int getActiveThreadID(BroadcastNode b)
  { return(b.getActiveThreadID()); }

  /**
   * Returns the account name of the user with a thread ID.
   * 
   * @param threadID Thread ID (user ID) of the user
   * 
   * @return Account name or null if the user is not known
   */
  public String getUser(int threadID)
  {
    PeerNode peer = server.getAccountManager().getPeerTree().findNodeByUid(threadID);
    
    return(peer != null ? peer.getAccountName() : null);
  }

  /**
   * Sends a message through one of the threads of a user: a <i>String</i> is sent as a command,
   * a byte array as raw bytes and any other object as a serialized object.
   * 
   * @param message Message to send
   * @param threadID Thread ID (user ID) of the receiving user
   * @param index Index of the user's thread to send through (of those viewing the service's zone), 0 for the first
   * 
   * @return true if sent, false if the user has no such thread or the send failed
   */
  public boolean broadcast(Object message, int threadID, int index)
  {
    // Find the user's thread
    
    PeerNode peer = server.getAccountManager().getPeerTree().findNodeByUid(threadID);
    
    if (peer == null)
      return(false);
    
    // A service of a zone sends through the user's threads that view its zone
    
    List threads = new ArrayList(Arrays.asList(peer.threads.getThreadsArray()));
    if (parent != null)
      threads.retainAll(Arrays.asList(parent.getThreads()));
    if ((index < 0) || (index >= threads.size()))
      return(false);
    
    PeerThread thread = (PeerThread)threads.get(index);
    
    if (thread == null)
      return(false);
    
    // Send through a node of the thread in the form the message asks for
    
    BroadcastNode node = new BroadcastNode(thread);
    
    if (message instanceof String)
      return(node.broadcast((String)message));
    if (message instanceof byte[])
      return(node.broadcast((byte[])message));
    return(node.broadcast(message));
  }
}
