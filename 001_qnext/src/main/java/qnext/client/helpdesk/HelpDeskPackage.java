/*
 * Serializable message exchanged between help desk host and subscriber peers, holding an opcode,
 * the two peer UIDs, the host's registry key and a temporary-account session ID. The host sends it
 * to offer a session, to withdraw the offer, and, once connected, to pass on the session ID.
 */
package qnext.client.helpdesk;

import java.io.Serializable;

/**
 * The HelpDeskPackage class defines the class transmitted between the host
 * and subscriber peers.
 */
public final class HelpDeskPackage implements Serializable
{
  //---------------------------------------------------------------------------------------------------------------
  //                                                                                                 Class Elements
  //---------------------------------------------------------------------------------------------------------------
  // opcodes
  public final static int OP_OFFER=0;
  public final static int OP_RESCINDED=1;
  public final static int OP_ACCEPT=2;
  /**
   * HelpDeskHost.handleResponse treats a null package or this opcode as a decline and any other
   * opcode as acceptance.
   */
  public final static int OP_DECLINE=3;
  public final static int OP_IDENTITY_HOST=4;
  /**
   * Sent by the host after registerTemporaryAccount succeeds, with sessionID set to the new
   * account's ID.
   */
  public final static int OP_IDENTITY_SUBSCRIBER=5;
  
  //---------------------------------------------------------------------------------------------------------------
  //                                                                                                       Instanced
  //---------------------------------------------------------------------------------------------------------------
  public int opcode=0;
  public int hostUID;
  public int subscriberUID;
  /**
   * The HelpDeskSessionRegistry key of the sending host, copied into each package it sends so
   * replies can be routed back through getSession.
   */
  public String hash=null;
  // session ID of the temporary account, -1 if not assigned
  public int sessionID=-1;
  
  //---------------------------------------------------------------------------------------------------------------
  //                                                                                                   Construction
  //---------------------------------------------------------------------------------------------------------------
  /**
   *  Construct the help desk package.
   *  
   *  @param opcode       The opcode
   */
  public HelpDeskPackage( int opcode, int hostUID, int subscriberUID )
  { // assign fields
    // HelpDeskHost.sendPackage overwrites this opcode just before sending.
    this.opcode=opcode;
    this.hostUID=hostUID;
    this.subscriberUID=subscriberUID;
  }
  
  public int getSessionID()
  { return sessionID;
  }
  
  public void setSessionID( int id )
  { sessionID=id;
  }
}
