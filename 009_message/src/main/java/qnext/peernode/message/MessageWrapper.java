package qnext.peernode.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * One chat entry: its text, type (see Constants) and subtype, and for an outgoing message how old
 * it is and whether it is a carbon copy of a message sent from another place. getPackage and the
 * byte[] constructor carry it over a direct (P2P) link.
 */
public class MessageWrapper implements Serializable {

  private static final long serialVersionUID = 1L;

  public String  message     = null;
  public int     type        = Constants.TYPE_OUTGOING;
  public int     subtype     = Constants.SUBTYPE_NONE;
  /** Milliseconds between writing the message and sending it. */
  public long    age         = 0;
  public boolean carbon      = false;
  public int     carbonUID   = 0;
  /** Name the message was sent under, when it is not the node's own; null otherwise. */
  public String  sender      = null;
  public Date    messageTime = null;

  public MessageWrapper( String message, int type, int subtype, long age, boolean carbon, int carbonUID, String sender ) {
    this.message   = message;
    this.type      = type;
    this.subtype   = subtype;
    this.age       = age;
    this.carbon    = carbon;
    this.carbonUID = carbonUID;
    this.sender    = sender;
  }

  /**
   * Reads a package written by getPackage. The time stamp is set on arrival, back-dated by the
   * age the sender gave.
   */
  public MessageWrapper( byte[] data ) throws IOException {
    DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
    type      = in.readInt();
    subtype   = in.readInt();
    age       = in.readLong();
    carbon    = in.readBoolean();
    carbonUID = in.readInt();
    message   = in.readBoolean() ? in.readUTF() : null;
    sender    = in.readBoolean() ? in.readUTF() : null;
    MessageWrapperAPI.setMessageTime( this );
  }

  public byte[] getPackage() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bytes );
    out.writeInt( type );
    out.writeInt( subtype );
    out.writeLong( age );
    out.writeBoolean( carbon );
    out.writeInt( carbonUID );
    out.writeBoolean( message != null );
    if ( message != null ) out.writeUTF( message );
    out.writeBoolean( sender != null );
    if ( sender != null ) out.writeUTF( sender );
    out.flush();
    return bytes.toByteArray();
  }

}   // end of class MessageWrapper
