/*
 * Builds an /api2/block_user call from whichever identifiers and flags are non-null, and turns any
 * reply that reaches parsing into a fixed success result.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class BlockUserRequest extends JsonRequest implements Executable {
  public BlockUserRequest(Redirect redirect, RedirectSession session, URL url,
      Integer uid, Integer sid, Integer pid, Integer mid, String tc,
      Boolean block) {
    super(redirect, session, url, "/api2/block_user");

    // Each optional argument is checked for null before toString is called, so an omitted value
    // leaves its parameter out; block is sent as the text true or false.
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

    if (block != null)
      addParamIfPresent("block", block.toString());
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(true);
    return serverRes;
  }
}
