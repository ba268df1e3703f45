package qnext.client.helpdesk;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.util.Hashtable;
import java.util.logging.Level;

import qnext.client.implement.HTTPHelpDeskListener;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.server.ClientContext;
import qnext.client.user.NodeEvent;

/**
 *  The HelpDeskManager keeps the help desk sessions and listens to their
 *  accounts. Account connections and disconnections are posted as node events.
 */
public final class HelpDeskManager implements HTTPHelpDeskListener
{
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  // sessions by name, also used as the lock
  private final Hashtable sessions=new Hashtable();
  /**
   * Sessions are keyed by the name built from this template, so account events, which carry names,
   * can be matched to sessions.
   */
  private String nameTemplate;
  private ClientContext client;
  // the help desk offers this client made, by their key
  private final HelpDeskSessionRegistry registry=new HelpDeskSessionRegistry();
  
  //-------------------------------------------------------------------------------
  //                                                                 Constructor  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct the helpdesk manager.
   *  
   *  @param client       The client context
   */
  public HelpDeskManager( ClientContext client )
  { // save the client
    this.client=client;
    this.nameTemplate=client.strings.findStringTableEntry("helpdesk.name.template");
    // add the help desk manager as an account listener
    if (client.getAccounts()!=null)
    { LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Adding Help Desk account listener: "+this);
      // Without an accounts service no listener is added, and account events never reach this
      // manager.
      client.getAccounts().addAccountListener(this);
    }
  }
  
  public HelpDeskSessionRegistry getSessionRegistry()
  { return registry;
  }

  //-------------------------------------------------------------------------------
  //                                                                 Functional  //
  //-------------------------------------------------------------------------------
  /**
   *  Generate a session name for the given id.
   *  
   *  @param  id        The session id
   *  @return           The name
   */
  public String sessionName( int id )
  { // perform substitution
    // Template "helpdesk-%1" with id 42 gives "helpdesk-42".
    return Toolbox.replaceAll(nameTemplate,"%1",Integer.toString(id));
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see qnext.client.implement.HTTPHelpDeskListener
   */
  public void accountCreated( String account )
  { // synchronize on session
    synchronized(sessions)
    { // attempt to find the session
      // Only logged. Creating the account does not change the session.
      HelpDeskSession session=(HelpDeskSession)sessions.get(account);
      // if found, log it
      if (session!=null)
      { // output the statistic
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account created: "+account);
      }
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see qnext.client.implement.HTTPHelpDeskListener
   */
  public void accountRemoved( String account )
  { // synchronize on session
    // destroySession locks sessions again while this lock is held. Java monitors are reentrant, so
    // this cannot block.
    synchronized(sessions)
    { // attempt to find the session
      HelpDeskSession session=(HelpDeskSession)sessions.get(account);
      // if found, destroy it
      if (session!=null)
      { // output the statistic
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account removed: "+account);
        // destroy the session
        destroySession(session.getId());
      }
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see qnext.client.implement.HTTPHelpDeskListener
   */
  public void accountConnected( String account )
  { // synchronize on session
    // The session moves to status 3 here, after HelpDeskHost set 2 while connecting.
    synchronized(sessions)
    { // attempt to find the session
      HelpDeskSession session=(HelpDeskSession)sessions.get(account);
      if (session!=null)
      { // output the statistic
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account connected: "+account);
        // mark the session as connected
        session.setStatus(3);
      }
      // post the connect event
      NodeEvent ne=new NodeEvent(null,0);
      // The event is posted for every account that connects, whether or not it belongs to a help
      // desk session.
      ne.setNotificationType(2);
      ne.setMessage(Toolbox.replaceAll(client.strings.findStringTableEntry("mypc.event.connect"),"%1",account));
      ne.setImage(Skin.findImage("Image.Notify.Event.MyPC"));
      client.nodeEvents.postEvent(ne);
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see qnext.client.implement.HTTPHelpDeskListener
   */
  public void accountDisconnected( String account )
  { // synchronize on session
    synchronized(sessions)
    { // attempt to find the session
      HelpDeskSession session=(HelpDeskSession)sessions.get(account);
      if (session!=null)
      { // log the disconnect
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk account disconnected: "+account);
      }
      // post the disconnect event
      NodeEvent ne=new NodeEvent(null,0);
      // Posted for any account, like the connect event. The session itself stays until its account
      // is removed.
      ne.setNotificationType(2);
      ne.setMessage(Toolbox.replaceAll(client.strings.findStringTableEntry("mypc.event.disconnect"),"%1",account));
      ne.setImage(Skin.findImage("Image.Notify.Event.MyPC"));
      client.nodeEvents.postEvent(ne);
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Destroy the session with the given ID.
   *  
   *  @param id       The session ID 
   */
  public void destroySession( int id )
  { // synchronize on the sessions
    // An unknown id is ignored.
    synchronized(sessions)
    { // generate the session name, locate the session, remove from collection
      String name=sessionName(id);
      HelpDeskSession session=(HelpDeskSession)sessions.get(name);
      if (session!=null)
      { // remove the session and output a message
        sessions.remove(name);
        // output a message to the console
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk session destroyed: "+name);
      }
    }
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Create a session with the given ID.
   *  
   *  @param id         The session ID
   *  @param control    Take control enabled/disabled
   */
  public HelpDeskSession createSession( int id, boolean control )
  { // we return whatever session exists, or the new one we created
    // The lookup and insert share one lock, so concurrent calls for the same id get the same
    // session. control is only logged.
    HelpDeskSession session;
    // entirely synchronized, protect get and set
    synchronized(sessions)
    { // attempt to get the session, short circute
      session=getSession(id); 
      if (session==null)
      { // generate the session name
        String name=sessionName(id);
        // store the session
        session=new HelpDeskSession(id,name);
        sessions.put(name,session);
        // output a message to the console
        LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Help Desk session created: "+name+", control="+control);
      }
    }
    // return the session since the session handle has been eitehr found or created
    return session;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Get the session with the given ID. The HelpDeskManager is internally 
   *  synchronized.
   *  
   *  @param id       The identifier to get
   *  @return         The session, <code>null</code> if not found
   */
  public HelpDeskSession getSession( int id )
  { // synchronize to protect the get
    // Also called from createSession while the lock is held, which the reentrant monitor allows.
    synchronized(sessions)
    { return (HelpDeskSession)sessions.get(sessionName(id));
    }
  }
}
