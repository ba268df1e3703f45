package qnext.services.api;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.user.ZoneInstance;
import qnext.client.zone.ThreadController;
import qnext.client.zone.ZoneLinks;

/**
 * Class managing the processing interface to a remote client zone
 */
public final class ClientAPI extends CommonAPI 
{
  /** Client resources */
  public ResourceAPI resource = new ResourceAPI();
  
  /** Skin associated locally */
  public SkinAPI skin = null;

  /** Reference to owner */
  private ZoneLinks zone = null;
  
  /**
   * Creates a <i>ClientAPI</i> object for use with external classes
   * 
   * @param zone Zone for this API
   */
  public ClientAPI(ZoneLinks zone)
  {
    // Only this constructor sets the zone. The zone-based methods (getActiveState, getParam, the
    // instance data methods, getZoneId, getWebHash and isPrimaryService) need an API built this way.
    this.zone = zone;
    // The skin uses the context of the zone's state, not the server field from BaseAPI, which
    // still needs setServer before getUDPManager works.
    skin = new SkinAPI(zone.getZoneState().getContext());
  }
  
  /**
   * Creates a <i>ClientAPI</i> without a parent zone associated with it.
   * 
   * @param server Local server object
   */
  public ClientAPI(ClientContext server)
  { this.skin = new SkinAPI(server); }
  
  /**
   * Gets the user associated <Object> object if one is set.
   * 
   * @param b BroadcastNode reference
   * 
   * @return User object associated locally with thread
   */
  public Object getUserObject(BroadcastNode b)
  { return(b.getUserObject()); }
  
  /**
   * Creates a thread for this remote node given a user object.
   * 
   * @param b BroadcastNode reference
   * @param o User object to associate with the local thread 
   * 
   * @return true if thread was created, false otherwise
   */
  public boolean createThread(BroadcastNode b, Object o)
  { 
    // Attempt to create the thread for the object
    
    ThreadController controller = b.thread.getController();
    
    // The controller is reached through the node's thread field directly, which bypasses the
    // permission check in getThread.
    return(controller.createThread(o)); 
  }
  
  /**
   * Returns the active thread ID.
   * 
   * @param b BroadcastNode reference
   * 
   * @return The active thread ID or -1 if not found
   */
  public int getActiveThreadID(BroadcastNode b)
  { return(b.getActiveThreadID()); }
  
  /**
   * Returns the active thread name. This is the account name of the session user and will be different 
   * from the thread name.
   * 
   * @param b BroadcastNode reference
   * 
   * @return The active thread name or null if not found 
   */
  public String getActiveThreadName(BroadcastNode b)
  { return(b.getActiveThreadName()); }
  
  /**
   * Returns the active state of the associated zone.
   * 
   * @return true if active, false otherwise
   * 
   * @see ZoneLinks#isActive
   */
  public boolean getActiveState()
  { return(zone.isActive()); }
  
  /**
   * Returns the local UDP manager for this API
   * 
   * @return Local UDP API reference
   */
  public UDPAPI getUDPManager()
  { return(server.udpManager); }
  
  /* Helper method for building instance keys */
  private String buildInstanceKey(PeerServiceDescriptor desc)
  {
    // Key layout is zoneId:instanceId:instanceKey:clientName:localId. For example, zone 12,
    // instance 3, key "k", client "chat" and local ID 7 give "12:3:k:chat:7".
    StringBuilder key = new StringBuilder();
    
    key.append(zone.getZoneId());
    key.append(':');
    key.append(zone.getInstances().getId());
    key.append(':');
    key.append(zone.getInstances().getKey());
    key.append(':');
    key.append(desc.getClientName());
    key.append(':');
    key.append(desc.getLocalID());
    
    // The key includes the service's local ID, so each service instance in a zone keeps separate
    // data.
    return(key.toString());
  }
  
  /**
   * Returns persistent service instance data. The key is a concatenated value of the zone ID, instance ID, 
   * instance key, client name and service local ID
   * 
   * @param desc Peer service definition
   */ 
  public Object getInstanceData(PeerServiceDescriptor desc)
  { return(zone.getClientContext().getInstanceStore().getData(buildInstanceKey(desc))); }
  
  /**
   * Sets persistent service instance data. The key is a concatenated value of the zone ID, instance ID, 
   * instance key, client name and service local ID
   * 
   * @param desc Peer service definition
   * @param data Data to associate with the instance
   */ 
  public boolean setInstanceData(PeerServiceDescriptor desc, Object data)
  { return(zone.getClientContext().getInstanceStore().setData(buildInstanceKey(desc), data, true)); }
  
  /**
   * Returns the parameter value for a given key
   * 
   * @param key Key to find
   * 
   * @return Matching value
   * 
   * @see ZoneLinks#getParam
   */
  public String getParam(String key)
  { return(zone.getParam(key)); }
  
  /**
   * Returns the ID of this zone
   */
  public int getZoneId()
  { return(zone.getZoneId()); }
  
  /**
   * Returns the web hash for this zone
   */
  public String getWebHash()
  { return(zone.getInstances().getWebHash()); }
  
  /**
   * Returns whether the service should be treated as the primary service for an account.
   * 
   * @param local Local peer service descriptor to evaluate
   * 
   * @return true if service is the primary service, false otherwise
   */
  public boolean isPrimaryService(PeerServiceDescriptor local)
  {
    // Get the primary instance and compare its local ID
    
    ZoneInstance instance = zone.getInstances().findInstance(zone.getZoneState().getContext(), true);
    
    // With no primary instance in the zone, no service counts as primary.
    if (instance != null)
      return(local.getLocalID() == instance.getLocalID());
    else
      return(false);
  }  
}
