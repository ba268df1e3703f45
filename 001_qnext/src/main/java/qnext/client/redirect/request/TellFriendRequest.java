/*
 * Sends an invitation from one person to another through "/json/red_tell_friend", with sender and
 * recipient names and emails and a message. getRequestType returns 1 only when toname, toemail and
 * message can all be read back, and -2032 otherwise; the sender fields are not required.
 * parseResponse always returns code 1 with Boolean.TRUE.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class TellFriendRequest extends JsonRequest implements Executable
{
  public TellFriendRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    String fromName,
    String fromEmail,
    String toName,
    String toEmail,
    String message)
  {
    super(parent, invoker, serverUrl, "/json/red_tell_friend");
    if (oemID != null)
      addParamIfPresent("oemid", oemID.toString());
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    if (fromName != null)
      addParamIfPresent("fromname", fromName);
    if (fromEmail != null)
      addParamIfPresent("fromemail", fromEmail);
    if (toName != null)
      addParamIfPresent("toname", toName);
    if (toEmail != null)
      addParamIfPresent("toemail", toEmail);
    if (message != null)
      addParamIfPresent("message", message);
  }


  @Override
  protected int getRequestType()
  {
    // Nulls are never added as parameters, so a null toName, toEmail or message given to the
    // constructor is what makes this check return -2032.
    String toName = getDecodedParam("toname");
    String toEmail = getDecodedParam("toemail");
    String message = getDecodedParam("message");
    if (toName != null && toEmail != null && message != null)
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
