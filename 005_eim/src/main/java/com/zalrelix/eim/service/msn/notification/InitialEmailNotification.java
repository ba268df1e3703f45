package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.client.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.mime.ContentCodec;
import com.zalrelix.eim.util.mime.HeaderMap;

import java.nio.ByteBuffer;

/**
 * Represents an initial-email notification, which contains the current status of
 * the account's inbox.
 */
public final class InitialEmailNotification extends IncomingPacket {
  /**
   * Header names looked up in the parsed body headers.
   */
  private static final String INBOX_UNREAD_KEY = "Inbox-Unread";
  private static final String FOLDERS_UNREAD_KEY = "Folders-Unread";
  private static final String INBOX_URL_KEY = "Inbox-URL";
  private static final String FOLDERS_URL_KEY = "Folders-URL";
  private static final String POST_URL_KEY = "Post-URL";

  /**
   * The headers parsed from the message body.
   */
  protected final HeaderMap bodyHeaders = new HeaderMap();

  /**
   * The number of unread messages in the inbox.
   */
  private Integer inboxUnread;

  /**
   * The number of unread messages in other folders.
   */
  private Integer foldersUnread;

  /**
   * URL to access inbox.
   */
  private String inboxUrl;

  /**
   * URL to access folders.
   */
  private String foldersUrl;

  /**
   * URL used to post messages.
   */
  private String postUrl;

  /**
   * Creates a new initial-email notification.
   */
  public InitialEmailNotification() {
    super();
    // Fixes the content type for packets created here; the charset is always UTF-8.
    setContentType("text/x-msmsgsinitialemailnotification; charset=UTF-8");
  }

  /**
   * Gets the number of unread messages in the inbox.
   * 
   * @return The number of unread messages in the inbox.
   */
  public Integer getInboxUnread() {
    return inboxUnread;
  }

  /**
   * Sets the number of unread messages in the inbox.
   * 
   * @param inboxUnread
   *          The number of unread messages in the inbox.
   */
  public void setInboxUnread(Integer inboxUnread) {
    this.inboxUnread = inboxUnread;
  }

  /**
   * Gets the number of unread messages in other folders.
   * 
   * @return The number of unread messages in other folders.
   */
  public Integer getFoldersUnread() {
    return foldersUnread;
  }

  /**
   * Sets the number of unread messages in other folders.
   * 
   * @param foldersUnread
   *          The number of unread messages in other folders.
   */
  public void setFoldersUnread(Integer foldersUnread) {
    this.foldersUnread = foldersUnread;
  }

  /**
   * Gets the URL to access the inbox.
   * 
   * @return The URL to access the inbox.
   */
  public String getInboxUrl() {
    return inboxUrl;
  }

  /**
   * Sets the URL to access the inbox.
   * 
   * @param inboxUrl
   *          The URL to access the inbox.
   */
  public void setInboxUrl(String inboxUrl) {
    this.inboxUrl = inboxUrl;
  }

  /**
   * Gets the URL to access other folders.
   * 
   * @return The URL to access other folders.
   */
  public String getFoldersUrl() {
    return foldersUrl;
  }

  /**
   * Sets the URL to access other folders.
   * 
   * @param foldersUrl
   *          The URL to access other folders.
   */
  public void setFoldersUrl(String foldersUrl) {
    this.foldersUrl = foldersUrl;
  }

  /**
   * Gets the URL used to post messages.
   * 
   * @return The URL used to post messages.
   */
  public String getPostUrl() {
    return postUrl;
  }

  /**
   * Sets the URL used to post messages.
   * 
   * @param postUrl
   *          The URL used to post messages.
   */
  public void setPostUrl(String postUrl) {
    this.postUrl = postUrl;
  }

  /**
   * Passes this notification and its user to the session's handler.
   */
  @Override
  protected void process(MsnSession session, UidUser uidUser) {
    // The base processing runs first; the handler gets this packet only after it returns.
    super.process(session, uidUser);
    ((OfflineMessageStore) session.getHandler()).record(this, uidUser);
  }

  /**
   * Reads the notification values from the parsed headers.
   */
  @Override
  protected void parse(byte[] content) {
    // These values come from bodyHeaders, which only parse(ByteBuffer) fills, so that must already
    // have run.
    super.parse(content);
    // Counts are Integer, and fields keep null until parse sets them, so callers must allow for
    // null.
    setInboxUnread(bodyHeaders.getInteger(INBOX_UNREAD_KEY));
    setFoldersUnread(bodyHeaders.getInteger(FOLDERS_UNREAD_KEY));
    setInboxUrl(bodyHeaders.getString(INBOX_URL_KEY));
    setFoldersUrl(bodyHeaders.getString(FOLDERS_URL_KEY));
    setPostUrl(bodyHeaders.getString(POST_URL_KEY));
  }

  /**
   * Parses the content of the message into headers.
   */
  @Override
  protected void parse(ByteBuffer content) {
    ByteBuffer body = content.duplicate();
    super.parse(content);
    // Decodes only the bytes between the buffer's position and limit.
    bodyHeaders.parse(ContentCodec.decode(body));
  }
}
