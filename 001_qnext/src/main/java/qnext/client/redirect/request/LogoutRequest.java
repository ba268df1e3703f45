/*
 * Sends a logout call to "/api2/logout" with whichever of uid, sid and pid are non-null, each as
 * its decimal string. parseResponse ignores the response map and always reports code 1 with a
 * Boolean true as data.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class LogoutRequest extends JsonRequest implements Executable
{
  public LogoutRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer uid,
    Integer sid,
    Integer pid)
  {
    super(parent, invoker, serverUrl, "/api2/logout");
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
  }


  @Override
  protected ServerResponse parseResponse(Map respMap) throws Exception
  {
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);
    // new Boolean makes a distinct instance, so callers should compare this value with equals
    // rather than with ==.
    ret.setServerData(new Boolean(true));
    return ret;
  }
}
