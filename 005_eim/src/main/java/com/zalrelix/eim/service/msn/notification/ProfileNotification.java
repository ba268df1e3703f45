package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.StatusMessage;
import com.zalrelix.eim.service.msn.client.ClientInfo;
import com.zalrelix.eim.service.msn.client.OfflineMessageStore;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.mime.ContentCodec;

import java.nio.ByteBuffer;

/**
 * Represents a notification with text content. Profile notifications also
 * update the client's IP address and port.
 */
public final class ProfileNotification extends IncomingPacket {

  /**
   * The content of the message.
   */
  private String content;

  /**
   * Creates a profile notification.
   */
  ProfileNotification() {
    super();
  }

  /**
   * Fully parses the packet.
   */
  @Override
  protected void parse(ByteBuffer content) {
    super.parse(content);
    // The whole decoded body is kept as text.
    this.content = ContentCodec.decode(content);
  }

  /**
   * Gets the content of the message.
   * 
   * @return The content of the message.
   */
  public String getContent() {
    return content;
  }

  @Override
  public String toString() {
    return super.toString() + "\n\tContent:" + "\n\t" + content;
  }

  /**
   * Updates the client info for profile messages and passes this notification
   * to the session's handler.
   */
  @Override
  protected void process(MsnSession session, UidUser uidUser) {
    super.process(session, uidUser);
    String ct = getContentType();
    // Only profile content types update the client info; a null type is skipped, and startsWith
    // lets parameters after the type still match.
    if (ct != null && ct.startsWith("text/x-msmsgsprofile")) {
      ClientInfo presence = (ClientInfo)
          session.getHandler().getPresence();
      presence.setClientIp(headers.getString("ClientIP"));
      // -1 stands for a missing ClientPort.
      presence.setClientPort(headers.getInt("ClientPort", -1));
      // DIRECT only when both IP and port match; anything else is RELAYED. getLocalIp() must not
      // be null, since equals is called on it.
      if (presence.getLocalIp().equals(presence.getRemoteIp())
          && presence.getLocalPort() == presence.getRemotePort()) {
        presence.setStatus(StatusMessage.DIRECT);
      } else {
        presence.setStatus(StatusMessage.RELAYED);
      }
    }
    ((OfflineMessageStore) session.getHandler()).record(this);
  }
}
