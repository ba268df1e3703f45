package qnext.client.redirect.connection;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;

/**
 * client-side Cookie store that is responsible for retention and re-sending of
 * session cookies to each request. A response (or response error) releases the
 * cookie lock.
 *
 */
public class CookieStore {
        
    /** time since cookie refresh marked as "stale" by this implementation */
    private final static int STALE_THRESHOLD_MS = (1000 * 100); /* 100 Seconds */
    
	/** cookie Collection */
	private final List cookies = Collections.synchronizedList( new ArrayList() );
	
	/** lock object */
	private final LockObject lock = new LockObject();
	
	/** last refresh time or 0 if uninitialized */
	private long lastRefreshTime = 0;

  private void log(Level level, String msg) {
    LogFactory.getLogger(LogCategory.REDIRECT).log(level, msg);
  } 
  
	// mark a refresh
  private void markRefreshed() { lastRefreshTime = System.currentTimeMillis(); }

  // check if last retained cookie is "stale"
  private boolean isStale() {
    // Zero means no refresh yet, so such a store is never stale; otherwise it is stale once more
    // than 100,000 ms have passed since the last refresh.
    return ( lastRefreshTime > 0 ) ? 
        (System.currentTimeMillis() - lastRefreshTime) > STALE_THRESHOLD_MS : false;
  }

	// add cookie to the client
	private void addCookie ( Cookie cookie )
	{
		cookies.add ( cookie );
	}
	
	
	// get Cookies 
    public List getCookies() {
        // clone Cookies
        List newCookieList = new ArrayList();

        // Copies only each cookie's name and value, so callers never hold the retained Cookie
        // objects.
        synchronized ( this ) {
        
            Iterator iter = cookies.iterator();
    		
    		// convert cookies
    		while ( iter.hasNext() )
    		{
    			Cookie oldCookie = (Cookie) iter.next();
    			Cookie newCookie = new Cookie( oldCookie.getName(), oldCookie.getValue() );
    			
    			// add cookie to list
    			newCookieList.add ( newCookie );
    		}		
        }
		
		return newCookieList;
	}
	
	/**
	 * attach cookies to each request.
	 * 
	 * @param client
	 * @throws Exception
	 */
	public void attachCookies( IHttpRequestClient client ) throws Exception {
	  
      /** iterate over cookie list and insert into client */
	  synchronized ( this ) {
	    
        // first time? acquire lock 
        if ( cookies.size() == 0 ) {     
          // An empty store means no session cookie yet: this request goes through the lock, which
          // retainCookies or onResponseError releases when its response is handled.
          log(Level.INFO, "acquiring lock for first cookie: " + Thread.currentThread() );
          lock.waitForLock();
          log(Level.INFO, "acquired lock: " + Thread.currentThread() );
        }
        
        // possibly stale cookie? throttle this request
        else if ( isStale() ) {          
          // A stale cookie also sends this request through the lock, as for the first cookie.
          log(Level.INFO, "possible cookie stale condition..proactive throttle on: " + Thread.currentThread() );
          lock.waitForLock();
          
          // will update cookie if necessary and update time when done
        }
      }
      
	  // attach to this request
      synchronized ( cookies ) {
        
			// A stored cookie is skipped when the request already has one with the same name,
			// compared ignoring case.
			for (Iterator iter = cookies.iterator(); iter.hasNext();) {
            
				Cookie cookie = (Cookie) iter.next();
  				boolean exists = false;
  				
      			// compare with cookies already on the request
    			for (Iterator iter2 = client.getCookies().iterator() ; iter2.hasNext();) {
    			  
    				Cookie clientCookie = (Cookie) iter2.next();
    				
    				// already present
    				if ( clientCookie.getName().equalsIgnoreCase ( cookie.getName() ))
    					exists = true;
    			}
    			
    			// add cookie
    			if ( !exists ) {
    			  
    			  log(Level.FINE, "adding cookie to request: " + cookie.getName() ); 
    			  client.addCookie( cookie );
    			}
			}
		} 	
    }
	
	/**
	 * update cookie based on the supplied cookie
	 * @param newC
	 */
	private void storeResponseCookie( Cookie newC ) {
	  
	  log(Level.INFO, "received response cookie: " + newC.getName() );
      String name = newC.getName();
      Cookie current = null;
      
      for ( Iterator iter = cookies.iterator() ; iter.hasNext(); ) {
        
          Cookie c = (Cookie) iter.next();
          // Names match case-sensitively here, unlike the case-insensitive check in attachCookies.
          if (c.getName().equals(name))
            current = c;
      }
      
      if (current == null) {
        log(Level.INFO, "retaining new cookie: " + newC.getName() );
        // Stores a copy, not the response's own Cookie object.
        addCookie ( new Cookie (newC) );
      }
      
      else if ( !current.equals ( newC ) ) {
        log(Level.INFO, "updating old retained cookie to: " + newC.getName() );
          
          // Removes every entry with this name, walking backwards so removals do not shift indexes
          // not yet visited, then adds the single new copy.
          for (int x = cookies.size() - 1; x >= 0; x--) {
            
              Cookie c = (Cookie) cookies.get(x);
              if (c.getName().equals(newC.getName()))
                cookies.remove(x);
          }
          
          addCookie ( new Cookie (newC) );
      }
      
      else {
        log(Level.FINE, "retained is unchanged; ignoring");
      }    
	}
  
    protected void onResponseError() {

        log(Level.WARNING, "error in response cookie: " + Thread.currentThread() );
        // Only releases the lock; the retained cookies and the refresh time stay unchanged.
        lock.releaseLock(); // cookie remains "stable" return the lock
    }
	
	/** pick up updated cookies */
	protected void retainCookies( IHttpResponseClient response ) {
	  
        // If the lock is free this thread takes it; only the lock owner stores response cookies
        // and then releases the lock, so other threads' responses are dropped while it is held.
        boolean locking = lock.acquireIfUnlocked();
        
        // did I have the lock during the request?
        if ( lock.isOwner() ) {
          
          // copy response cookies off with sync
          synchronized ( cookies ) {
  		
    			for ( Iterator iter = response.getCookies().iterator() ; iter.hasNext(); ) {
    				
    				// update jar 
    				storeResponseCookie( (Cookie) iter.next() );	
    			}
          }
    			
    	   // unlock cookies LOCK (when acquired above only. still owner covers case)			
          if ( !locking ) {
            log(Level.FINE, "unlocking cookie lock: " + Thread.currentThread() );
          }
          
          lock.releaseLock(); // free lock when done   
  		
          // mark cookie refresh time
          log(Level.FINE, "refreshing last cookie time: " + Thread.currentThread() );
          // Set only on the owner path, which restarts the 100-second stale window.
          markRefreshed();
        }
        
        /* not the cookie owner for this request */
        else {
            log(Level.FINE, "request to retain cookie during a lock by non-owner: " + Thread.currentThread() );
        }
	}
}
