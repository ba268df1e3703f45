package qnext.peernode.message;

import java.text.DateFormat;
import java.util.Date;

/**
 * Static helpers that read a MessageWrapper's kind and time.
 */
public final class MessageWrapperAPI {

  private MessageWrapperAPI() { }

  public static boolean isIncoming( MessageWrapper wrapper )     { return wrapper.type == Constants.TYPE_INCOMING; }

  public static boolean isOutgoing( MessageWrapper wrapper )     { return wrapper.type == Constants.TYPE_OUTGOING; }

  public static boolean isStatus( MessageWrapper wrapper )       { return wrapper.type == Constants.TYPE_STATUS; }

  public static boolean isNotification( MessageWrapper wrapper ) { return wrapper.type == Constants.TYPE_NOTIFICATION; }

  /**
   * Stamps the wrapper with the current time less its age, so a message that waited 5000 ms
   * before sending shows the time it was written.
   */
  public static void setMessageTime( MessageWrapper wrapper ) {
    wrapper.messageTime = new Date( System.currentTimeMillis() - wrapper.age );
  }

  /**
   * The time in the short form of the default locale; an unstamped wrapper is stamped first.
   */
  public static String getMessageTime( MessageWrapper wrapper ) {
    if ( wrapper.messageTime == null )
      setMessageTime( wrapper );
    return DateFormat.getTimeInstance( DateFormat.SHORT ).format( wrapper.messageTime );
  }

}   // end of class MessageWrapperAPI
