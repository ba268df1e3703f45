package qnext.peernode.message;

import java.io.Serializable;

/**
 * The encrypted form of a MessageWrapper as it is broadcast to a directly connected contact.
 */
public class TransferTransport implements Serializable {

  private static final long serialVersionUID = 1L;

  public byte[] data;

  public TransferTransport( byte[] data ) {
    this.data = data;
  }

}   // end of class TransferTransport
