package qnext.client.helpdesk;

import com.zalrelix.utility.BitStream;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The HelpDeskSessionRegistry is responsible for hanging onto a list of HelpDeskHost,
 * objects, identiafied by a unique 16-digit hexadecimal value. This value identifies
 * the help desk host in the packages exchanged between a help desk subscriber and
 * a help desk host.
 */
public final class HelpDeskSessionRegistry
{
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  private Hashtable sessions=new Hashtable();
  
  //-------------------------------------------------------------------------------
  //                                                             Public Methods  //
  //-------------------------------------------------------------------------------
  /**
   *  Generate a key
   */
  private String generateKey()
  { // now generate ids, randomize
    String key;
    do
    { key=BitStream.encodeHexString(BitStream.longToBytes(new SecureRandom().nextLong()&Long.MAX_VALUE));
    }
    while (getSession(key)!=null);
    return key;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Return all the current HelpDeskHost objects.
   *  
   *  @return           The HelpDeskHost array
   */
  public synchronized HelpDeskHost[] getHostSessions()
  { // allocate return vector
    // Returns a snapshot. Later register and unregister calls do not change the array.
    HelpDeskHost[]r=new HelpDeskHost[sessions.size()];
    sessions.values().toArray(r);
    return r;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Get a session by key.
   *  
   *  @param key        The key to get
   *  @return           The HelpDeskHost session object, <code>null</code> if not
   *                    found
   */
  public synchronized HelpDeskHost getSession( String key )
  { // return the host object whose session is specified
    // Hashtable throws NullPointerException on a null key, so callers must pass one. unregister
    // skips null itself.
    return (HelpDeskHost)sessions.get(key);
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Register the new host, returning the unique key hash.
   *  
   *  @param host     The host to register
   *  @return         The hash
   */
  public synchronized String register( HelpDeskHost host )
  { // generate the key and save the object
    // generateKey is only called here, under this lock, so the uniqueness check and the put cannot
    // interleave with another register.
    String key=generateKey();
    sessions.put(key,host);
    return key;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Unregister the specifeid session.
   *  
   *  @param key        The key to unregister
   */
  public synchronized void unregister( String key )
  { if (key!=null)
      sessions.remove(key);
  }
}
