/*
 * Converts a CONNECT server event into a ServerEventConnect under event code 33, carrying the
 * owner's uid, mid, display name, message, state, status message and avatar data.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.event.ServerEventConnect;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class ConnectHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public ConnectHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("CONNECT"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    String ownerDisplayName = getString(event, "displayName");
    Integer mid = getInteger(event, "mid");
    String msg = getString(event, "msg");
    Integer state = getInteger(event, "state");
    String statusMessage = getString(event, "statusMessage");
    String avatarHash = getString(event, "avatarHash");
    // desktopAvatar is read with false passed as its default, unlike the other fields, which get
    // none.
    Boolean desktopAvatar = getBooleanOrDefault(event, "desktopAvatar", false);
    // The constructor takes avatarHash first and uid last, an order that differs from the reads
    // above, so any new argument must be placed by position with care.
    return createEventList(33, new ServerEventConnect(avatarHash, ownerDisplayName, mid, msg, state, statusMessage, uid, desktopAvatar));
  }
}
