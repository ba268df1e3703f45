/*
 * Sends a /json/refresh call with whichever session identifiers are non-null plus three request
 * flags, and answers any parsed reply with a fixed success result.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class RefreshRequest extends JsonRequest implements Executable {
  public RefreshRequest(Redirect redirect, RedirectSession session, URL url,
      Integer oemId, Integer uid, Integer sid, Integer pid, Integer usid,
      boolean sendMessages, boolean sendZones, boolean sendEimContacts) {
    super(redirect, session, url, "/json/refresh");

    // Unlike the login call, the OEM id travels under the key oemid here.
    if (oemId != null)
      addParamIfPresent("oemid", oemId.toString());

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    if (sid != null)
      addParamIfPresent("sid", sid.toString());

    if (pid != null)
      addParamIfPresent("pid", pid.toString());

    if (usid != null)
      addParamIfPresent("usid", usid.toString());

    // The three flags are primitives, so they are always sent, as the strings true or false;
    // simpleResponse is likewise always sent as true.
    addParamIfPresent("send_messages",
        Boolean.toString(sendMessages));

    addParamIfPresent("send_zones", Boolean.toString(sendZones));
    addParamIfPresent("send_eim_contacts",
        Boolean.toString(sendEimContacts));

    addParamIfPresent("simpleResponse", "true");
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(true);
    return serverRes;
  }
}
