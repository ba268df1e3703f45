/*
 * Decides whether a (uid, name, session) claim is genuine and remembers the claims that pass.
 * validateIdentity tries each source in turn: its own cache, the local user's session, the peer
 * tree's session for that uid (refreshing that peer's address once), and then the server. Any
 * success is cached for the next call. Both cache methods are synchronized on the instance, so
 * validations run one at a time, including the server round trip.
 */
package qnext.client.server;

import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogFormat;
import qnext.client.internal.ServerResponse;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

public class IdentityCache 
{
    private ClientContext client = null;
    private Hashtable identities = new Hashtable();
    
    public IdentityCache(ClientContext c)
    {
        client = c;
    }
    
    protected synchronized void cacheIdentity(int uid, String sid, int session)
    {
        // Overwrites any earlier entry for the same uid. The int key is boxed to Integer, the same
        // key type used by the lookups and removals below.
        identities.put(uid, new IdentityEntry(sid, session));
    }
    
    private boolean isSessionMatch(PeerNodeClient client, int session)
    {
        // A session of zero counts as unknown and never matches, even when the claimed session is
        // also zero.
        if (client.getSessionID() == 0)
            return false;
        
        return (client.getSessionID() == session);
    }
    
    public synchronized boolean validateIdentity(int uid, String sid, int session)
    {
        boolean ok = false;
        
        IdentityEntry entry = (IdentityEntry)identities.get(uid);
        if (entry != null)
        {
            // A hit needs both the name and the session to match exactly. For example, a cached
            // ("a", 7) fails a claim of ("a", 8), and the entry is evicted before the other checks
            // run.
            if (sid.compareTo(entry.name) == 0 && session == entry.sessionId)
                return true;
                
            //The cached entry no longer matches, so drop it and validate again.
            
            identities.remove(Integer.valueOf(uid));
        }
        
        // The local user's own identity is checked against the live session without asking the
        // server.
        if (uid == client.getSession().getUid() && sid.equals(client.getProfile().getName()) && session == client.getSession().getUserAccount().getSessionId())
        {
            identities.put(uid, new IdentityEntry(sid, session));
            return true;
        }
        
        PeerNode node = client.getSession().getUserAccount().getPeerTree().findNodeByUid(uid);
        if (node != null && node.isPeerClient())
        {
            if (isSessionMatch((PeerNodeClient)node, session))
            {
                identities.put(uid, new IdentityEntry(sid, session));
                return true;
            }
        	
        	//Refresh the IP address for the user in case they have been redirected
        	//to another host.
        	if (((PeerNodeClient)node).refreshIP(client) == false)
        	{
        		LogFactory.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Redirect error during IP refresh: " + LogFormat.formatNode(node));
        		return false;
        	}
        	
            // After the refresh the session is compared again, and a second miss falls through to
            // the server check.
            if (isSessionMatch((PeerNodeClient)node, session))
            {
                ok = true;
            }
        }
        
        if (ok == false)
        {
            ServerResponse resp = client.server.userValidate(uid, sid, session);
        
            // Error code 1 means the server answered and its data is the Boolean verdict. Any
            // other code is logged and rejects the claim without caching.
            if (resp.getErrorCode() == 1)
                ok = ((Boolean)resp.getServerData()).booleanValue();
            else
            {
                LogFactory.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Redirect error: " + resp.getErrorString());
                return false;
            }
        }
        
        
        if (ok == true)
        {
            identities.put(uid, new IdentityEntry(sid, session));
            return true;
        }
            
        LogFactory.getLogger(LogCategory.CONNECT).log(Level.WARNING, "Server reports invalid identity data: " + LogFormat.formatUid(uid) + " " + LogFormat.formatText(sid + " SID(" + session + ")"));
        return false;
    }
    
    /**
     * One cached claim: the name and session that last passed for a uid.
     */
    private class IdentityEntry
    {
        private String name = "";
        private int sessionId = 0;
        
        public IdentityEntry(String sid, int session)
        {
            name = sid;
            sessionId = session;
        }
    }
}
