/*
 * Turns an OWNER_AVATAR server event into a ServerEventAvatarChange under event code 16, carrying
 * the uid, the avatar hash and the desktopAvatar flag.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.Redirect;

public class OwnerAvatarHandler extends BaseEventHandler implements ServerEventHandler {
  protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

  public OwnerAvatarHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("OWNER_AVATAR"))) {
      return true;
    }
    return false;
  }

  public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    Integer mid = getInteger(event, "mid");
    String avatarHash = getString(event, "avatarHash");
    // desktopAvatar is read with false passed as its default.
    Boolean desktopAvatar = getBooleanOrDefault(event, "desktopAvatar", false);
    // Only mid 0 produces an event; any other mid returns null, and the change is not passed on.
    if (mid == 0) {
      return super.createEventList(16, new ServerEventAvatarChange(uid, avatarHash, desktopAvatar));
    }

    return null;
  }
}
