/*
 * Converts a TYPING server event with mid 0 into a ServerEvent with code 2 whose
 * ServerEventInstantMessage has message type 3 while the contact is typing and 4 otherwise; any
 * other mid returns null.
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

public class TypingHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public TypingHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("TYPING"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = ((Long) event.get("uid")).intValue();
    Integer mid = ((Long) event.get("mid")).intValue();
    Integer contactId = Integer.parseInt((String) event.get("sender"));

    Boolean typing = (Boolean) event.get("typing");
    Integer messageType = 4;
    // typing must be present, since unboxing a null Boolean throws NullPointerException.
    if (typing) {
      messageType = 3;
    }

    if (mid == 0) {
      String contactName = redirect.getUsernameCache().getUserName(contactId);
      // The timestamp is the local clock at handling time, not a server value, and the author is
      // always the contact, unlike in messages and nudges.
      ServerEventInstantMessage sem = new ServerEventInstantMessage(contactId, null, messageType, System.currentTimeMillis(), false, 0);
      return wrapInList(new ServerEvent(contactId, contactName, 2, sem));
    }

    return null;
  }

}
