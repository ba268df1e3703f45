package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.addressbook.sync.OfflineMessages;
import com.zalrelix.eim.util.mime.ContentCodec;
import com.zalrelix.eim.util.mime.HeaderMap;

import java.nio.ByteBuffer;

/**
 * Represents a notification carrying mail data.
 */
public class MailDataNotification extends IncomingPacket {
  private static final String MAIL_DATA_KEY = "Mail-Data";

  /**
   * The headers parsed from the message body.
   */
  protected final HeaderMap bodyHeaders = new HeaderMap();

  /**
   * Passes the mail data to a new {@link OfflineMessages} for the session.
   */
  @Override
  protected void process(MsnSession session, UidUser uidUser) {
    super.process(session, uidUser);
    // The headers are read here, not in parse, so parse(ByteBuffer) must have run before process.
    String mailData = bodyHeaders.getString(MAIL_DATA_KEY);
    // A new OfflineMessages is made for every notification, so nothing is kept between them.
    new OfflineMessages(session).onMetadataResponse(mailData);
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
