/*
 * Turns a CONTACT_BLOCK server event into a ServerEventContactBlock under event code 42, carrying
 * the contact id, owner uid, name, display name and block flag.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventContactBlock;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class ContactBlockHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public ContactBlockHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("CONTACT_BLOCK"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    // The contact id comes from the mid key, and the value held as group is read from the name
    // key, so the event's group field holds the event's name.
    Integer cid = getInteger(event, "mid");
    String group = getString(event, "name");
    String displayName = getString(event, "displayName");
    Boolean block = getBoolean(event, "block");
    return createEventList(42, new ServerEventContactBlock(cid, uid, group, displayName, block));
  }
}
