/*
 * Applies an ACCOUNT_CHANGE server event by replacing the stored account in the redirect's EIM
 * list with one rebuilt from the event map, then emits a ServerEventChangeEimAccount under event
 * code 128.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventChangeEimAccount;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.RedirectEIM;

public class EimAccountChangeHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public EimAccountChangeHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("ACCOUNT_CHANGE"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Long ownerId = (Long) event.get("uid");
    // Without a uid the event is ignored, and null is returned before the EIM list is touched.
    if (ownerId == null) {
      return null;
    }
    
    RedirectEIM eim = new RedirectEIM(event);
    logger.info("received eim change : " + eim);

    redirect.getEimList().replaceEim(eim);

    // The event carries the same RedirectEIM instance that was just put into the list.
    return wrapInList(createEvent(128, new ServerEventChangeEimAccount(eim)));
  }

}
