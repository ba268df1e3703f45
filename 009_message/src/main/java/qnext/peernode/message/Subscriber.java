package qnext.peernode.message;

/**
 * What a chat window asks of the network its contact is on: sending text, typing notes and
 * nudges, the window's title and limits, the contact's options and which features it offers.
 * NativeSubscriber serves Qnext contacts, ExternalClient the contacts of an external account.
 */
public interface Subscriber {

  public void sendTyping( int UID, boolean state );

  public void sendNudge( int UID );

  public boolean hasNudge( int UID );

  public String getProtocolName();

  /** Longest text one message may carry. */
  public int getLimit( int UID );

  /** age is how long ago the text was written, in milliseconds. */
  public void sendMessage( int UID, String message, long age, boolean carbon, int carbonUID );

  public String getTitle( int UID );

  public boolean getLogging( int UID );

  public boolean getTimeDisplay( int UID );

  public void setLogging( int UID, boolean state );

  public void setTimeDisplay( int UID, boolean state );

  /** Key of the contact's stored history and log. */
  public String getUniqueIdentifier( int UID );

  public boolean hasRichText( int UID );

  public boolean hasUniformRichText( int UID );

  public boolean isSecure( int UID );

  public boolean hasVideo( int UID );

  public boolean hasAudio( int UID );

  public boolean hasGames( int UID );

  public boolean hasTransfer( int UID );

  public boolean getSendOnEnter( int UID );

  /** Note shown in the window's status line, or null. */
  public String getStatusMessage( int UID );

}   // end of interface Subscriber
