/*
 * Sends a message with sender name, email and text, plus an optional map of extra values, to
 * "/json/red_send_email". getRequestType checks that name, email and message can be read back and
 * returns -2032 when any is missing. parseResponse always returns code 1 with Boolean.TRUE.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SendEmailRequest extends JsonRequest implements Executable
{
  public SendEmailRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    String reason,
    String name,
    String email,
    String message,
    HashMap params)
  {
    super(parent, invoker, serverUrl, "/json/red_send_email");
    if (oemID != null)
      addParamIfPresent("oemid", oemID.toString());
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    if (reason != null)
      addParamIfPresent("reason", reason);
    if (name != null)
      addParamIfPresent("name", name);
    if (email != null)
      addParamIfPresent("email", email);
    if (message != null)
      addParamIfPresent("message", message);
    // The whole params map is passed to putMapParam under the single key "params"; it is not split
    // into separate parameters.
    if (params != null)
      putMapParam("params", params);
  }


  @Override
  protected int getRequestType()
  {
    // Nulls are never added as parameters, so a null name, email or message given to the
    // constructor makes this check return -2032. reason and the ids are not checked.
    String name = getDecodedParam("name");
    String email = getDecodedParam("email");
    String message = getDecodedParam("message");
    if (name != null && email != null && message != null)
      return 1;
    else
      return -2032;
  }


  @Override
  protected ServerResponse parseResponse(Map respMap) throws Exception
  {
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);
    ret.setServerData(Boolean.TRUE);
    return ret;
  }
}
