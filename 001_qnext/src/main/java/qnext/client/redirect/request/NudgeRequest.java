/*
 * Sends an /api2/nudge call carrying only the non-null values among uid, sid, pid, mid and tc, and
 * reports success without reading the reply.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class NudgeRequest extends JsonRequest implements Executable {
  public NudgeRequest(Redirect redirect, RedirectSession session, URL url,
      Integer uid, Integer sid, Integer pid, Integer mid, String tc) {
    super(redirect, session, url, "/api2/nudge");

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
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    // The result is built from constants alone, so every reply that gets this far gives errorCode
    // 1 with Boolean true as data.
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(true);
    return serverRes;
  }
}
