/*
 * Turns a type 8192 server event whose eventType is CL_READY, in any letter case, into a
 * contact-list-ready event carrying the event's mid, under event code 37.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventContactListReady;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class ClientReadyHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public ClientReadyHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("CL_READY"))) {
      return true;
    }
    return false;
  }

  /**
   * The map given here is the nested event map that ServerEventDispatcher extracted, and mid is
   * the only value placed in the result.
   */
  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    Integer mid = getInteger(event, "mid");
    return createEventList(37, new ServerEventContactListReady(mid));
  }

}
