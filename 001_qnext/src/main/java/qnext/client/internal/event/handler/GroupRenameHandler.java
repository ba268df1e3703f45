/*
 * Turns a GROUP_RENAME server event into a ServerEventGroupRename under event code 43, carrying
 * the mid, the name value and the newName value.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventGroupRename;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class GroupRenameHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public GroupRenameHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("GROUP_RENAME"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    Integer mid = getInteger(event, "mid");
    // Both values are passed on as read and in that order; nothing checks that they are present or
    // that they differ.
    String name = getString(event, "name");
    String newName = getString(event, "newName");
    return super.createEventList(43, new ServerEventGroupRename(mid, name, newName));
  }
}
