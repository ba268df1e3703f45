/*
 * Adds EIM accounts announced by the server to the redirect's EIM list and emits one code 32
 * EimAccountRedirectEvent per account. ACCOUNT_LIST_ADD carries several account maps under
 * accountList, while ACCOUNT_ADD builds one account from the whole event map.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.EimAccountRedirectEvent;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.RedirectEIM;

public class EimAccountAddHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public EimAccountAddHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("ACCOUNT_ADD")
        || eventType.equalsIgnoreCase("ACCOUNT_LIST_ADD"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    if (eventType.equalsIgnoreCase("ACCOUNT_LIST_ADD")){

      Long ownerId = (Long) event.get("uid");
      // An event without a uid is dropped: null is returned and no account is added.
      if (ownerId == null) {
        return null;
      }

      List<Map> eims = (List<Map>) event.get("accountList");
      if (eims == null) {
        return null;
      }

      logger.info("received server request to add eim list...");

      // An empty accountList returns an empty list rather than null; each account goes into the
      // EIM list before its event is created, so if a later entry throws, the earlier accounts
      // remain added.
      ArrayList events = new ArrayList();
      for (Map eimMap : eims) {
        RedirectEIM eim = new RedirectEIM(eimMap);
        logger.info("received eim addition : " + eim);

        redirect.getEimList().addEim(eim);

        events.add(createEvent(32, new EimAccountRedirectEvent(eim)));
      }

      return events;

    }

    Long ownerId = (Long) event.get("uid");
    if (ownerId == null) {
      return null;
    }

    RedirectEIM eim = new RedirectEIM(event);
    logger.info("received eim addition : " + eim);

    redirect.getEimList().addEim(eim);

    return wrapInList(createEvent(32, new EimAccountRedirectEvent(eim)));
  }

}
