/*
 * Converts a NUDGE server event with mid 0 into a ServerEvent with code 2 carrying a bodiless
 * ServerEventInstantMessage of message type 5; any other mid returns null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.event.ServerEventInstantMessage;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class NudgeHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public NudgeHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("NUDGE"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = ((Long) event.get("uid")).intValue();
    Integer mid = ((Long) event.get("mid")).intValue();
    Long timestamp = (Long) event.get("timestamp");
    // sender arrives as a string and must parse as an int; the resulting contact id keys the event
    // and is looked up in the username cache.
    Integer contactId = Integer.parseInt((String) event.get("sender"));

    Integer messageType = 5;
    Boolean our = (Boolean) event.get("our");

    if (mid == 0) {
      String contactName = redirect.getUsernameCache().getUserName(contactId);
      // As for messages, our selects the owner's uid as the author; otherwise the contact is the
      // author.
      Integer oId = our ? uid : contactId;
      ServerEventInstantMessage sem = new ServerEventInstantMessage(oId, null, messageType, timestamp, false, 0);
      return wrapInList(new ServerEvent(contactId, contactName, 2, sem));
    }

    return null;
  }
}
