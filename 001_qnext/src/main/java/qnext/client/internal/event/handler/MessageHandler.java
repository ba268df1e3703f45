/*
 * Converts a MESSAGE server event with mid 0 into a ServerEvent with code 2 holding a
 * ServerEventInstantMessage of message type 1. The event is keyed by the sender's contact id and
 * the name the username cache holds for it; any other mid returns null.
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

public class MessageHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public MessageHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("MESSAGE"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    // uid and mid must be present as Long values and are narrowed to int; sender must be a numeric
    // string, or Integer.parseInt throws NumberFormatException.
    Integer uid = ((Long) event.get("uid")).intValue();
    Integer mid = ((Long) event.get("mid")).intValue();
    Long timestamp = (Long) event.get("timestamp");
    Integer contactId = Integer.parseInt((String) event.get("sender"));
    String message = (String) event.get("body");
    Integer messageType = 1;
    Boolean our = (Boolean) event.get("our");
    String sender = (String) event.get("id");

    if (mid == 0) {
      String contactName = redirect.getUsernameCache().getUserName(contactId);
      // our picks the author: with uid 7 and sender "42", our true gives 7 and false gives 42.
      Integer oId = our ? uid : contactId;
      ServerEventInstantMessage sem = new ServerEventInstantMessage(oId, message, messageType, timestamp, false, 0);
      //set sender if present
      if (sender != null) {
        sem.setSender(sender);
      }
      ServerEvent se = new ServerEvent(contactId, contactName, 2, sem);
      if (!our) {
      }
      return wrapInList(se);
    }
    return null;
  }
}
