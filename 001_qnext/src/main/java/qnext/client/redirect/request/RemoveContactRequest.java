/*
 * Builds an /api2/remove_contact call from the non-null identifiers and group name, and turns any
 * parsed reply into a success result carrying Boolean true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class RemoveContactRequest extends JsonRequest implements Executable {
  public RemoveContactRequest(Redirect redirect, RedirectSession session,
      URL url, Integer uid, Integer sid, Integer pid, Integer mid, String tc,
      String group) {
    super(redirect, session, url, "/api2/remove_contact");

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    if (sid != null)
      addParamIfPresent("sid", sid.toString());

    if (pid != null)
      addParamIfPresent("pid", pid.toString());

    if (mid != null)
      addParamIfPresent("mid", mid.toString());

    if (tc != null)
      addParamIfPresent("tc", tc);

    // The group name is passed as given, with no check that it is empty or names a known group.
    if (group != null)
      addParamIfPresent("group", group);
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    // No field of the reply is read, so the outcome does not depend on its contents.
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(true);
    return serverRes;
  }
}
