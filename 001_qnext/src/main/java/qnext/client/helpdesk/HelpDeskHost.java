package qnext.client.helpdesk;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.security.SecureRandom;
import java.util.logging.Level;

import javax.swing.JFrame;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogFormat;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.server.PendingRequest;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * The HelpDeskHost presides over the a single helpdesk host request and transfers. 
 */
public class HelpDeskHost implements ApplicationCallback
                                   , PendingRequest.ConnectCallback
                                   , SkinFrameListener
{
  //-------------------------------------------------------------------------------
  //                                                                      Fields  //
  //-------------------------------------------------------------------------------
  // the original help desk offer and corresponding subscriber UID
  private HelpDeskPackage offer;
  private ClientContext client;
  private SkinDialog dialog=null;
  // the host's dialog fields
  private InstanceLabel statusLabel=null;
  private String helpText="";
  // true if the offer has been removed, also set to true when session accepted
  private boolean offerClosed=false;
  // if true, session transfer is control
  private boolean control;
  // true once the temporary account was created
  private boolean sessionCreated=false;
  // the owner frame and the listener added to it, if any
  private SkinFrame ownerFrame=null;
  private SkinFrameAdapter ownerListener=null;
  
  //-------------------------------------------------------------------------------
  //                                                                 Constructor  //
  //-------------------------------------------------------------------------------
  /**
   *  Host the offer, displaying the modeless dialog for the session offer.
   *  
   *  @param client       The client context
   *  @param owner        The dialog owner
   */
  public HelpDeskHost( ClientContext client, JFrame owner, HelpDeskPackage offer, boolean control )
  { // validate thread
    // Must run on the thread accepted by Skin.validateThread, like show().
    Skin.validateThread();
    // save the offer and client
    this.offer=offer;
    this.client=client;
    this.control=control;
    // create the session to be transferred
    client.getHelpDeskManager().createSession(this.offer.subscriberUID,control);
    // create the help desk session
    HelpDeskSessionRegistry registry=client.getHelpDesk().getSessionRegistry();
    // The manager session is created first so an early reply finds it. The registry key is stored
    // in offer.hash, so every package for this offer carries it.
    this.offer.hash=registry.register(this);
    // construct the dialog
    try
    { buildDialog(owner);
      // send the offer off to the other peer
      LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Sending help desk offer: "+LogFormat.formatUID(this.offer.subscriberUID)+", control="+control);
      // The offer is sent only after the dialog is built. If building throws, it is not sent, and
      // the session, registration and dialog are removed.
      sendPackage(HelpDeskPackage.OP_OFFER,this.offer);
    }
    catch (Exception e)
    { e.printStackTrace();
      offerClosed=true;
      registry.unregister(this.offer.hash);
      client.getHelpDeskManager().destroySession(this.offer.subscriberUID);
      closeDialog();
      return;
    }
    // add ourselves as a skin frame listener and add a modal listener to the owner.
    dialog.addSkinFrameListener(this);
    // Hiding the owner frame hides this dialog too. The adapter is removed once the owner or this
    // dialog is hidden.
    if (owner instanceof SkinFrame)
    { ownerFrame=(SkinFrame)owner;
      ownerListener=new SkinFrameAdapter()
        { @Override
          public boolean windowHide()
          { if (dialog.isVisible())
              dialog.setVisible(false);
            // Always lets the owner hide.
            return true; 
          }
          public void windowHidden()
          { ((SkinFrame)owner).removeSkinFrameListener(this);
          }
        };
      ownerFrame.addSkinFrameListener(ownerListener);
    }
  }
  
  //-------------------------------------------------------------------------------
  //                                                           Dialog Management  //
  //-------------------------------------------------------------------------------
  /**
   *  @see com.zalrelix.skin.SkinFrameListener
   */
  public boolean windowShow()
  { // update the frame status
    return true;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see com.zalrelix.skin.SkinFrameListener
   */
  public void windowShown()
  {
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see com.zalrelix.skin.SkinFrameListener
   */
  public boolean windowHide()
  { // ok to proceed with hiding the dialog
    return true;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see com.zalrelix.skin.SkinFrameListener
   */
  public void windowHidden()
  { // cleanup the host from the session registry
    // Hiding the dialog ends the offer. The key leaves the registry, and the offer is rescinded
    // unless a response already closed it.
    client.getHelpDesk().getSessionRegistry().unregister(offer.hash);
    // detach from the owner frame
    if (ownerListener!=null)
      ownerFrame.removeSkinFrameListener(ownerListener);
    // cleanup the host
    rescind();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Fail the connection, disconnecting the peer if it was connected.
   */
  private void failConnection( PendingRequest request, boolean isConnected )
  { // if the peer was connected, disconnect
    // Only a thread that actually connected is disconnected.
    if (isConnected)
      request.getThread().disconnect();
    // update the status as failed
    new SWOP(0,dialog,Boolean.FALSE,true).go();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  @see qnext.client.server.PendingRequest.ConnectCallback
   */
  public void connectCallback( PendingRequest request, boolean isConnected )
  { // log the socket connection status
    // Each failure path below (no socket, no session, account refused) disconnects if needed and
    // updates the dialog. None of them marks the session as created.
    LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Help desk callback connection: "+LogFormat.formatUID(offer.subscriberUID)+", status="+(isConnected?"connected":"connection failed"));
    // if the connection failed, then fail the connection
    if (!isConnected)
    { failConnection(request,isConnected);
      return;
    }
    // make sure the session exists
    if (client.getHelpDeskManager().getSession(offer.subscriberUID)==null)
    { LogFactory.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Help desk session not found: "+LogFormat.formatUID(offer.subscriberUID));
      failConnection(request,isConnected);
      return;
    }
    // get the account and password
    String sessionName=client.getHelpDeskManager().sessionName(offer.subscriberUID);
    // The password is 63 random bits in hex. Masking with Long.MAX_VALUE clears the sign bit.
    String password=BitStream.encodeHexString(BitStream.longToBytes(new SecureRandom().nextLong()&Long.MAX_VALUE));
    // create the account
    int sessionId=client.getAccounts().registerTemporaryAccount(sessionName,password,!control);
    // A negative return means the account was refused. The code is logged.
    if (sessionId<0)
    { LogFactory.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Help desk account creation failed: "+LogFormat.formatUID(offer.subscriberUID)+", return code: "+sessionId);
      failConnection(request,isConnected);
      return;
    }
    // After this point rescind keeps the manager's session, because the temporary account exists.
    LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Help desk account created: "+LogFormat.formatUID(offer.subscriberUID)+", session ID: "+sessionId);
    // mark the session as created, avoid destroying the session upon close
    sessionCreated=true;
    // we have the socket connection, send a HelpDeskPackage OP_IDENTITY_SUBSCRIBER to
    // the client, notifying them on their session id
    HelpDeskPackage hdp=new HelpDeskPackage(HelpDeskPackage.OP_IDENTITY_SUBSCRIBER,offer.hostUID,offer.subscriberUID);
    // The subscriber receives the new session ID and the offer key over the freshly connected
    // thread.
    hdp.setSessionID(sessionId);
    hdp.hash=offer.hash;
    LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Triggering help desk session socket identity: "+LogFormat.formatUID(offer.subscriberUID));
    request.getThread().send(hdp); 
    // update the host dialog
    new SWOP(0,dialog,Boolean.FALSE,true).go();
  }
  
  //-------------------------------------------------------------------------------
  protected int getSubscriberUID()
  { // return the subscriber UID
    return offer.subscriberUID;
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Send a help desk control package to the subscriber.
   *  
   *  @param opcode         The package opcode
   *  @param packet         The help desk package
   */
  protected void sendPackage( int opcode, final HelpDeskPackage packet )
  { // set the package opcode
    // The opcode argument replaces whatever the package held.
    packet.opcode=opcode;
    // send the package
    new BackgroundTask("Help Desk Offer Send",true)
    { public void performTask()
      { // get the thread that will be used to forward the offer
        // The lookup and send run off the calling thread. If the subscriber has no peer thread,
        // the package is dropped.
        PeerThread thread=client.getPeerThread(packet.subscriberUID);
        // send the package, if the peer was found
        if (thread!=null)
          thread.send(packet);
      }
    }.start();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Show the dialog.
   */
  public void show()
  { // show the dialog
    Skin.validateThread();
    dialog.setVisible(true);
    dialog.toFront();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Decline all connection requests
   */
  public void decline()
  { // reject the request
    // A null response is handled as a decline.
    handleResponse(null);
  }
  
  /**
   *  Close the requesting dialog.
   */
  public void closeDialog()
  { // close the dialog
    if (dialog!=null)
      dialog.dispose();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Set the dialogs message.
   *  
   *  @param message
   */
  private void setStatus( String message )
  { // set the message to the status
    // helpText keeps its %3 placeholder, so each status replaces the previous one. %1 and %2 were
    // filled in by buildDialog.
    String s1=Toolbox.replaceAll(helpText,"%3",message);
    statusLabel.setText(s1);
    // resize components to resized
    dialog.getSkinContentPane().resizeComponents(statusLabel.getParent());
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Locate a peer with the given UID.
   *  
   *  @return   The peer, <code>null</code> if not found
   */
  private PeerNode findSubscriberNode()
  { // locate the node with the right id 
    return client.getNetwork().getPeerTree().getNodes().getNode(offer.subscriberUID);
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Remove the offer.
   */
  private synchronized void rescind()
  { // if the offerClosed is true then no recission is required
    // offerClosed is shared with handleResponse under the same lock. After an accept or decline no
    // OP_RESCINDED is sent. The manager session is destroyed unless the temporary account was
    // created.
    if (!offerClosed)
    { // set closed to true
      offerClosed=true;
      // send a help desk package with OP_RESCINDED to the other peer
      HelpDeskPackage hdp=new HelpDeskPackage(HelpDeskPackage.OP_RESCINDED,offer.hostUID,offer.subscriberUID);
      hdp.hash=offer.hash;
      LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Sending help desk offer rescinded: "+LogFormat.formatUID(offer.subscriberUID));
      sendPackage(HelpDeskPackage.OP_RESCINDED,hdp);
    }
    // if the session was not created, then destroy it
    if (!sessionCreated)
      client.getHelpDeskManager().destroySession(offer.subscriberUID);
    // close the request dialog, it may still be open
    closeDialog();
  }
  
  //-------------------------------------------------------------------------------
  /**
   *  Handle the response.
   */
  protected synchronized void handleResponse( HelpDeskPackage response )
  { // if the session has been taken or aborted, then return
    // Only the first response counts. Later ones, and any after a rescind, are ignored.
    if (offerClosed)
      return;
    offerClosed=true;
    // process session accept or decline
    if (response==null||response.opcode==HelpDeskPackage.OP_DECLINE)
    { // log the help desk offer decline
      LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Received help desk response, offer declined: "+LogFormat.formatUID(offer.subscriberUID));      
      // offer declined, close the request
      setStatus(client.strings.findStringTableEntry("helpdesk.host.status.2"));
      // remove the session, it has been rejected
      client.getHelpDeskManager().destroySession(offer.subscriberUID);
    }
    else
    { // log the help desk offer accepted
      LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Received help desk response, offer accepted: "+LogFormat.formatUID(offer.subscriberUID));      
      // accept the offer, by start a socket connection
      setStatus(client.strings.findStringTableEntry("helpdesk.host.status.3"));
      // locate the help desk session
      HelpDeskSession session=client.getHelpDeskManager().getSession(offer.subscriberUID);
      // if the session is not found, close the dialog immediately
      if (session==null)
      { LogFactory.getLogger(LogCategory.HELPDESK).log(Level.SEVERE,"Host - Connection aborted, session not found: "+LogFormat.formatUID(offer.subscriberUID));      
        // With no session there is nothing to connect, so the dialog is hidden instead.
        dialog.setVisible(false);
        return;
      }
      // set to connecting
      session.setStatus(2);
      // now try to socket connect to the peer network locator
      LogFactory.getLogger(LogCategory.HELPDESK).log(Level.INFO,"Host - Requesting connection to service help desk: "+LogFormat.formatUID(offer.subscriberUID));      
      // The connection is started on a background task so this synchronized method returns at
      // once. The outcome arrives in connectCallback.
      new BackgroundTask("Help Desk Connector",true)
      { @Override
        public void performTask()
        { // find the subscribers peer network locator
          PeerNode node=client.getNetwork().getPeerTree().getNodes().getNode(offer.subscriberUID);
          // Only a PeerNodeClient can be passed to connect. Any other node, or none, is passed as
          // null.
          if (!(node instanceof PeerNodeClient))
            node=null;
          // create a request
          PendingRequest request=client.getPendingRequests().create(3);
          // send a request for connection
          request.setCallback(HelpDeskHost.this);
          // The same request type 3 is used for the request and the connect, and the request id
          // links the callback to this host.
          client.connect((PeerNodeClient)node,3,request.getRequestId(),true);
        }
      }.start();
    }
  }
  
  //-------------------------------------------------------------------------------
  //                                                              Initialization  //
  //-------------------------------------------------------------------------------
  /**
   *  Construct and initialize the dialog.
   *  
   *  @param frame        The frame to which to bind the dialog
   */
  private void buildDialog( JFrame frame ) throws Exception
  { // construct and initialize the dialog
    // The dialog is modeless, so show() returns right away.
    dialog=new SkinDialog(client.strings,this,frame,"HELPDESK.HOST",false,null);
    // create the status label
    statusLabel=(InstanceLabel)dialog.getSkinContentPane().findComponent("HELPDESK.HOST.help",InstanceLabel.class,true);
    // refresh it
    String s=client.strings.findStringTableEntry("helpdesk.host.help");
    // The subscriber node supplies the name for %1 and the UID for %2.
    PeerNode node=findSubscriberNode();
    String s1=Toolbox.replaceAll(s,"%1",node.getName());
    helpText=Toolbox.replaceAll(s1,"%2",Integer.toString(node.getUID()));
    // resize it
    setStatus(client.strings.findStringTableEntry("helpdesk.host.status.1"));
    dialog.autoSize();
  }
  
  //-------------------------------------------------------------------------------
  //                                                                         Help  //
  //-------------------------------------------------------------------------------
  public void parseAction( InstanceQuery query, String[] args, int pos )
  { // no actions are handled for this dialog
  }
}
