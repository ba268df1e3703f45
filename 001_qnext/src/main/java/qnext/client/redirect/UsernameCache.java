/*
 * Keeps a Hashtable from user id to user name and fills it lazily through the Redirect. Both
 * public methods are synchronized, so a lookup that misses holds the cache lock for the whole
 * server call and other lookups wait until it returns.
 */
package qnext.client.redirect;

import java.util.Hashtable;

import qnext.client.internal.ServerResponse;

public class UsernameCache {
    private Hashtable userNames;
    private Redirect redirect;
    
    public UsernameCache(Redirect redirect) {
        userNames = new Hashtable();
        this.redirect = redirect;
    }
    
    /**
     * Hashtable rejects a null name with a NullPointerException, which is why getUserName checks
     * the server data for null before caching it.
     */
    public synchronized void cacheUserName(int uid, String userName) {
        userNames.put(uid, userName);
    }
    
    // returns the cached name, otherwise asks the server and caches the answer
    public synchronized String getUserName(int uid) {
        String userName = null;
        userName =(String) userNames.get(uid);
        if (userName != null)
            return userName;
        else {
            ServerResponse response = redirect.userName(uid);
            // A name is cached only for error code 1 with non-null data, so a failed lookup stores
            // nothing and the next call asks the server again.
            if(response.getErrorCode() == 1) {
                userName =(String)response.getServerData();
                if(userName != null) {
                    cacheUserName(uid, userName);
                    return userName;
                } else
                    return null;
            } else
                return null;
        }
    }
}
