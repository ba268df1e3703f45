/*
 * Integer codes for a message's type and subtype, as passed to the MessageWrapper constructor; the
 * session-start line, for example, is built with TYPE_STATUS and SUBTYPE_NONE.
 */
package qnext.peernode.message;

public class Constants {

  // common
  public static final int TYPE_OUTGOING               =   0;
  public static final int TYPE_INCOMING               =   1;
  public static final int TYPE_STATUS                 =   2;
  /**
   * The type codes are distinct values from 0 to 6.
   */
  public static final int TYPE_TYPING_ON              =   3;
  public static final int TYPE_TYPING_OFF             =   4;
  public static final int TYPE_NUDGE                  =   5;
  public static final int TYPE_NOTIFICATION           =   6;

  // subtype
  public static final int SUBTYPE_NONE                =   0;

  // notification subtype
  public static final int NOTIFICATION_SUBTYPE_INFO   =   1;

  // peer-to-peer subtype
  public static final int SUBTYPE_LOCAL_ECHO          =   2;

}
// end of class Constants
