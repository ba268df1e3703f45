/*
 * Asks "/api2/read_messages" for messages, sending uid, sid, pid and tc when they are non-null. It
 * always adds a fixed mid of "0" and a "before" value taken when the request is built.
 * parseResponse ignores the reply and returns code 1 with Boolean.TRUE.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class ReadMessagesRequest extends JsonRequest implements Executable
{
  public ReadMessagesRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer uid,
    Integer sid,
    Integer pid,
    Integer tc)
  {
    super(parent, invoker, serverUrl, "/api2/read_messages");

    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    addParamIfPresent("mid", "0");
    if (tc != null)
      addParamIfPresent("tc", tc.toString());

    // "before" is the clock reading in milliseconds when this object is constructed, not when it
    // is sent. For example, a reading of 1234567 is sent as "1234567".
    long before = System.currentTimeMillis();
    Long beforeLong = Long.valueOf(before);
    addParamIfPresent("before", beforeLong.toString());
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
