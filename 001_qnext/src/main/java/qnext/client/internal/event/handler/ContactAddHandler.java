/*
 * Turns a CONTACT_ADD server event into a ServerEventContactAdd under event code 36, but only when
 * the event's mid is 0; any other mid returns null and yields no event. On the way, the contact's
 * clientType string is mapped to a number.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventContactAdd;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class ContactAddHandler extends ContactTreeHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public ContactAddHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("CONTACT_ADD"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    // The contact id is taken from the mid key, so whenever an event is produced the cid passed on
    // is 0.
    Integer cid = getInteger(event, "mid");
    String avatarHash = getString(event, "avatarHash");
    String name = getString(event, "name");
    Integer state = getInteger(event, "state");
    String group = getString(event, "group");
    String displayName = getString(event, "displayName");
    String statusMessage = getString(event, "statusMessage");
    Boolean online = getBoolean(event, "online");
    Boolean desktopAvatar = getBooleanOrDefault(event, "desktopAvatar", false);
    String clientType = getString(event, "clientType");

    if (cid == 0) {
      // clientType is matched case-insensitively: "QNEXT" gives 0, "MULTI" gives 4 and anything
      // else keeps 1, so "multi" yields 4; it must not be null, since equalsIgnoreCase is called
      // on it.
      int clientTypeValue = 1;
      if (clientType.equalsIgnoreCase("QNEXT")) {
        clientTypeValue = 0;
      }
      if (clientType.equalsIgnoreCase("MULTI")) {
        clientTypeValue = 4;
      }
      return super.createEventList(36, new ServerEventContactAdd(cid, uid, avatarHash, name, state, group, displayName, statusMessage, online, desktopAvatar, clientTypeValue));
    }

    return null;
  }
}
