/*
 * Uploads one packet of a resource to "/json/provide_res_packet". The identifiers, packet number,
 * last-packet flag, error code and size go as parameters, and the packet bytes go as the request
 * body. It takes no session argument and uses the parent's resource session instead. parseResponse
 * always reports code 1 with true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.internal.ServerResponse;
import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.redirect.Redirect;

public class ProvideResPacketRequest extends JsonRequest implements Executable
{
  Logger packetLogger = LogFactory.getLogger(LogCategory.REDIRECT);

  long size;


  public ProvideResPacketRequest(
    Redirect parent,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    Integer destUID,
    String resUUID,
    String mimeType,
    byte[] data,
    Integer packetID,
    Boolean lastPacket,
    Integer errorCode,
    Long size)
  {
    // The session handed to JsonRequest comes from parent, so a null parent throws
    // NullPointerException here.
    super(parent, parent.getResourceSession(), serverUrl, "/json/provide_res_packet");
    // These keys are camelCase, such as "oemId" and "destUid", not the lower-case "oemid" that the
    // other requests in this package send.
    if (oemID != null)
      addParamIfPresent("oemId", oemID.toString());
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    if (resUUID != null)
      addParamIfPresent("resUuid", resUUID);
    if (destUID != null)
      addParamIfPresent("destUid", destUID.toString());
    // mimeType goes through putParam with false, not through addParamIfPresent like the other
    // parameters.
    if (mimeType != null)
      putParam("mimeType", mimeType, false);
    if (packetID != null)
      addParamIfPresent("packetId", packetID.toString());
    if (lastPacket != null)
      addParamIfPresent("lastPacket", lastPacket.toString());
    if (errorCode != null)
      addParamIfPresent("errorCode", errorCode.toString());
    if (size != null)
      addParamIfPresent("size", size.toString());

    super.setBody(data);
  }


  @Override
  protected ServerResponse parseResponse(Map respMap) throws Exception
  {
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);
    ret.setServerData(true);
    return ret;
  }
}
