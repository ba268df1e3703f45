package qnext.client.izones;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * The GamePackage class defines the class transmitted between the host and subscriber peers of
 * a game offer: the offer (the game's icon, name and service id), the replies, and the link to
 * the zone the host opens for the game.
 */
public final class GamePackage implements Serializable
{
  private static final long serialVersionUID = 1L;

  // opcodes
  public final static int OP_OFFER=0;
  public final static int OP_RESCINDED=1;
  public final static int OP_ACCEPT=2;
  public final static int OP_DECLINE=3;
  public final static int OP_LINK=4;

  public int opcode=OP_OFFER;
  public int hostUID;
  public int subscriberUID;
  /** Names the offer in the host's registry; null until the host registers it. */
  public String hash=null;
  public Icon icon=null;
  public String name=null;
  /** The identification of the game's service. */
  public String id=null;
  /** The zone link the subscriber connects to. */
  public String url=null;

  /**
   *  Construct the offer of a game.
   */
  public GamePackage( Icon icon, String name, String id, int hostUID, int subscriberUID )
  {
    this.icon=icon;
    this.name=name;
    this.id=id;
    this.hostUID=hostUID;
    this.subscriberUID=subscriberUID;
  }

  /**
   *  Construct a reply or rescind.
   */
  public GamePackage( int opcode, int hostUID, int subscriberUID )
  {
    this.opcode=opcode;
    this.hostUID=hostUID;
    this.subscriberUID=subscriberUID;
  }

  /**
   *  Construct the link to the game's zone.
   */
  public GamePackage( int opcode, int hostUID, int subscriberUID, String url )
  {
    this(opcode, hostUID, subscriberUID);
    this.url=url;
  }
}
