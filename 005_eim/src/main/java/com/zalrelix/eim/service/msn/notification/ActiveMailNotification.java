package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.client.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.mime.ContentCodec;
import com.zalrelix.eim.util.mime.HeaderMap;
import com.zalrelix.eim.util.mime.QuotedPrintable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Represents an active-mail notification about a mail message.
 */
public final class ActiveMailNotification extends IncomingPacket {
  private static final String FROM_KEY = "From";
  private static final String MESSAGE_URL_KEY = "Message-URL";
  private static final String POST_URL_KEY = "Post-URL";
  private static final String SUBJECT_KEY = "Subject";
  private static final String DEST_FOLDER_KEY = "Dest-Folder";
  private static final String FROM_ADDR_KEY = "From-Addr";
  private static final String ID_KEY = "Id";
  /**
   * Whole-string match for 8-4-4-4-12 hex digit groups, used to label custom folders.
   */
  private static final Pattern UUID_PATTERN =
      Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}"
          + "-\\p{XDigit}{4}-\\p{XDigit}{12}");

  /**
   * Decodes encoded words of the form {@code =?charset?encoding?text} in a
   * subject, using Base64 ("B") or quoted-printable ("Q") decoding.
   */
  private static String decodeSubject(String subject) {
    // subject must not be null. For "Re: =?UTF-8?Q?Hi?=" the tokens are "Re: " and "UTF-8?Q?Hi?=",
    // and the second splits into "UTF-8", "Q", "Hi", "=".
    String[] tokens = subject.split("=\\?");
    // No tokens for some reason.
    if (tokens.length == 0) {
      return subject;
    }
    StringBuilder sb = new StringBuilder();
    // Add any text at the beginning of the subject.
    String leading = tokens[0];
    if (null != leading && leading.length() > 0) {
      sb.append(leading);
    }
    // Append the decoded subject.
    for (int i = 1; i < tokens.length; i++) {
      String[] fields = tokens[i].split("\\?", 4);
      // Ensure there are enough fields.
      if (fields.length < 3) {
        // Appended without the "=?" that split removed.
        sb.append(tokens[i]);
        continue;
      }
      String charset = fields[0];
      String encoding = fields[1];
      String encoded = fields[2];
      // Base 64.
      if ("B".equals(encoding)) {
        // If decode returns null, nothing is appended for this word.
        byte[] decoded = Base64.getInstance(1).decode(encoded);
        if (null != decoded) {
          try {
            sb.append(new String(decoded, charset));
          } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            sb.append(new String(decoded));
          }
        }
        // Quoted.
      } else if ("Q".equals(encoding)) {
        sb.append(QuotedPrintable.decode(encoded));
        // Unknown encoding.
      } else {
        sb.append(encoded);
      }
      // Append any text following the encoded word, without its closing "=". White space
      // between two encoded words is not part of the subject.
      if (fields.length > 3) {
        String rest = fields[3].startsWith("=") ? fields[3].substring(1) : fields[3];
        if (i + 1 == tokens.length || rest.trim().length() > 0) {
          sb.append(rest);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Maps "special" folders to readable symbolic names.
   * Pass-through for all others.
   */
  private static String mapFolderName(String name) {
    // The comparisons ignore case, so the mixed case of the literals has no effect. name must not
    // be null: null passes these checks but the matcher below throws.
    if ("ACTIVE".equalsIgnoreCase(name)) {
      return "Inbox";
    } else if ("sAVeD".equalsIgnoreCase(name)) {
      return "Sent";
    } else if ("drAfT".equalsIgnoreCase(name)) {
      return "Drafts";
    } else if ("trAsH".equalsIgnoreCase(name)) {
      return "Trash";
    } else if ("HM_BuLkMail_".equalsIgnoreCase(name)) {
      return "Junk";
    } else if (UUID_PATTERN.matcher(name).matches()) {
      return "Custom folder";
    }

    return name;
  }

  /**
   * The headers parsed from the message body.
   */
  protected final HeaderMap bodyHeaders = new HeaderMap();

  /**
   * The sender of the notification.
   */
  private String from;

  /**
   * The URL of the message.
   */
  private String messageUrl;

  /**
   * The URL to post messages to.
   */
  private String postUrl;

  /**
   * The subject of the notification.
   */
  private String subject;

  /**
   * The destination folder of the notification.
   */
  private String destFolder;

  /**
   * The from address of the notification.
   */
  private String fromAddr;

  /**
   * The ID of the notification.
   */
  private Integer id;

  /**
   * Creates a new active-mail notification.
   */
  public ActiveMailNotification() {
    super();
    setContentType("text/x-msmsgsactivemailnotification; charset=UTF-8");
  }

  /**
   * Gets the sender of the notification.
   * 
   * @return The sender of the notification.
   */
  public String getFrom() {
    return from;
  }

  /**
   * Sets the sender of the notification.
   * 
   * @param from
   *          The sender of the notification.
   */
  public void setFrom(String from) {
    this.from = from;
  }

  /**
   * Gets the URL of the message.
   * 
   * @return The URL of the message.
   */
  public String getMessageUrl() {
    return messageUrl;
  }

  /**
   * Sets the URL of the message.
   * 
   * @param messageUrl
   *          The URL of the message.
   */
  public void setMessageUrl(String messageUrl) {
    this.messageUrl = messageUrl;
  }

  /**
   * The URL to post messages to.
   * 
   * @return The URL to post messages to.
   */
  public String getPostUrl() {
    return postUrl;
  }

  /**
   * Sets the URL to post messages to.
   * 
   * @param postUrl
   *          The URL to post messages to.
   */
  public void setPostUrl(String postUrl) {
    this.postUrl = postUrl;
  }

  /**
   * Gets the subject of the notification.
   * 
   * @return The subject of the notification.
   */
  public String getSubject() {
    return subject;
  }

  /**
   * Sets the subject of the notification.
   * 
   * @param subject
   *          The subject of the notification.
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * Gets the destination folder of the notification.
   * 
   * @return The destination folder of the notification.
   */
  public String getDestFolder() {
    return destFolder;
  }

  /**
   * Sets the destination folder of the notification.
   * 
   * @param destFolder
   *          The destination folder of the notification.
   */
  public void setDestFolder(String destFolder) {
    this.destFolder = destFolder;
  }

  /**
   * Gets the from address of the notification.
   * 
   * @return The from address of the notification.
   */
  public String getFromAddr() {
    return fromAddr;
  }

  /**
   * Sets the from address of the notification.
   * 
   * @param fromAddr
   *          The from address of the notification.
   */
  public void setFromAddr(String fromAddr) {
    this.fromAddr = fromAddr;
  }

  /**
   * Gets the ID of the notification.
   * 
   * @return The ID of the notification.
   */
  public Integer getId() {
    return id;
  }

  /**
   * Sets the ID of the notification.
   * 
   * @param id
   *          The ID of the notification.
   */
  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Passes this notification and its user to the session's handler.
   */
  @Override
  protected void process(MsnSession session, UidUser uidUser) {
    super.process(session, uidUser);
    ((OfflineMessageStore) session.getHandler()).record(this, uidUser);
  }

  /**
   * Reads the notification values from the parsed headers.
   */
  @Override
  protected void parse(byte[] content) {
    super.parse(content);
    setFrom(bodyHeaders.getString(FROM_KEY));
    setMessageUrl(bodyHeaders.getString(MESSAGE_URL_KEY));
    setPostUrl(bodyHeaders.getString(POST_URL_KEY));
    // Both helpers dereference their argument, so Subject and Dest-Folder must yield non-null
    // values.
    setSubject(decodeSubject(bodyHeaders.getString(SUBJECT_KEY)));
    setDestFolder(mapFolderName(bodyHeaders.getString(DEST_FOLDER_KEY)));
    setFromAddr(bodyHeaders.getString(FROM_ADDR_KEY));
    setId(bodyHeaders.getInteger(ID_KEY));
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
