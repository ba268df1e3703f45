/*
 * Handles every type 256 server event, whatever its eventType, by emitting a single CLOSE_CB
 * ServerEvent that carries the event's pid.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.ServerEvent;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class CloseCallbackHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public CloseCallbackHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    // The eventType is not checked here because the dispatcher only extracts one for type 8192, so
    // for these events it arrives as null.
    if ((type == 256)) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Long uid = (Long) event.get("uid");
    Long sid = (Long) event.get("sid");
    Long pid = (Long) event.get("pid");
    return wrapInList(new ServerEvent(0, "CLOSE_CB", 0, pid));
  }

}
