/*
 * Reports a change in the zones shared between a user and a target user to
 * "/json/red_share_change". When both uid and targetUid are given, each zone is logged before any
 * parameter is added. The zones are then serialized by DetailsEncoder into one "zonejson"
 * parameter. parseResponse always yields code 1 with Boolean.TRUE.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ClientEventZone;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.json.DetailsEncoder;
import qnext.client.redirect.session.RedirectSession;

public class ShareChangeRequest extends JsonRequest implements Executable
{
  public ShareChangeRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    Integer targetUid,
    ClientEventZone[] zones)
  {
    super(parent, invoker, serverUrl, "/json/red_share_change");
    // uid and targetUid are unboxed for logging only when both are present.
    if (uid != null && targetUid != null)
      logZoneSharing(uid.intValue(), targetUid.intValue(), zones);
    if (oemID != null)
      addParamIfPresent("oemid", oemID.toString());
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    if (targetUid != null)
      addParamIfPresent("targetuid", targetUid.toString());
    if (zones != null)
    {
      // A null zones array sends no "zonejson" at all, while an empty array is still passed to
      // encodeZones and sent.
      DetailsEncoder dec = new DetailsEncoder(false, "qnext");
      addParamIfPresent("zonejson", dec.encodeZones(zones));
    }
  }


  private void logZoneSharing(int uid, int otherUid, ClientEventZone[] zones)
  {
    // A null array writes no log lines; otherwise each zone gives one info line built from its
    // toString.
    if (zones == null)
      return;
    for (int i = 0; i < zones.length; i++)
	{
      logger.info("client ("
        + uid
        + ") is sharing zone with "
        + otherUid
        + ": "
        + zones[i].toString());
    }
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
