package qnext.services.api;

import com.zalrelix.utility.ContentSearch;

import qnext.client.user.Zone;

/**
 * Class managing the processing interface to a remote entity.
 * <p/>
 * This class is a derivative of the standard <i>BaseAPI</i> class. It provides additional functions
 * not found in the base application programmer interface.
 */
public class CommonAPI extends BaseAPI 
{
  /** Parent zone */
  protected Zone parent = null;
  
  /* Used for internal API access to CommonAPI */
  
  public final void setParent(Zone parent)
  { this.parent = parent; }

  /**
   * Returns the name of the zone associated with the node.
   *
   * @return zone name
   */
  public synchronized String getZoneName()
  { return(parent.getName()); }
  
  /**
   * Sets the size for the send buffer on the socket.
   *
   * @param b BroadcastNode reference
   * @param size The size to set (in bytes)
   * 
   * @return true if buffer size set, false otherwise
   */
  public boolean setSendBufferSize(BroadcastNode b, int size)
  { return(b.setSendBufferSize(size)); }
  
  /**
   * Sets the size for the receive buffer on the socket.
   *
   * @param b BroadcastNode reference
   * @param size The size to set (in bytes)
   * 
   * @return true if receive buffer size set, false otherwise
   */
  public boolean setReceiveBufferSize(BroadcastNode b, int size)
  { return(b.setReceiveBufferSize(size)); }  
  
  /**
   * Performs a content search.
   * 
   * @param search Search string to use
   * @param source Source input or null
   * 
   * @return Search results
   */
  public Object[] performContentSearch(String search, String source)
  { return(ContentSearch.performContentSearch(search, source)); }
  
  /**
   * Performs a content comparison using the input strings and returns a boolean indicating 
   * whether they match. 
   * 
   * @param key Key string
   * @param value Value string or null
   * 
   * @return true if strings content matches, false otherwise
   */
  public boolean performContentComparison(String key, String value)
  { return(ContentSearch.performContentComparison(key, value)); }
}
