/*
 * Asks /json/red_class_crc_block for a block of text tied to a jar name and a version, and hands
 * that text back as the server data of a success response.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import com.zalrelix.utility.BitStream;

public class CrcBlockRequest extends JsonRequest implements Executable {
  public CrcBlockRequest(Redirect redirect, RedirectSession session, URL url,
      String jar, String version) {

    super(redirect, session, url, "/json/red_class_crc_block");

    if (jar != null)
      addParamIfPresent("jar", jar);

    if (version != null)
      addParamIfPresent("version", version);
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    String hexString = (String) result.get("crcBlockHexString");
    // The reply carries the text under crcBlockHexString; BitStream.decodeHexString yields the
    // bytes, which are then read as UTF-8.
    byte bytes[] = BitStream.decodeHexString(hexString);
    String crcBlock = new String(bytes, "utf8");
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(crcBlock);
    return serverRes;
  }
}
