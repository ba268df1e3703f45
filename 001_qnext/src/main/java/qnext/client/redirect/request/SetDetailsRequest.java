/*
 * Packs a user's profile into an /api2/set_details call: the nickname goes out as its own
 * parameter, while the other positional entries of the config array are renamed, converted and
 * encoded by DetailsEncoder into a single details value. mid is always sent as 0, and any parsed
 * reply becomes a success result.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;

public class SetDetailsRequest extends JsonRequest implements Executable {
  private String version;

  public SetDetailsRequest(Redirect redirect, RedirectSession session,
      URL url, Integer uid, Integer sid, Integer pid, String config[]) {
    super(redirect, session, url, "/api2/set_details");

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    if (sid != null)
      addParamIfPresent("sid", sid.toString());

    if (pid != null)
      addParamIfPresent("pid", pid.toString());

    addParamIfPresent("mid", "0");
    // config must hold at least 18 entries, since indices 0 to 17 are read here and in
    // buildDetails; a shorter array throws ArrayIndexOutOfBoundsException.
    addParamIfPresent("nick_name", config[0]);
    addParamIfPresent("details", buildDetails(config));
  }

  /**
   * Maps 1 to true and 0 to false; null or any other text gives null, which putIfPresent then
   * drops, leaving BolEmailShare out.
   */
  String toBoolString(String str0) {
    if (str0 == null)
      return null;

    if (str0.equals("1"))
      return "true";

    if (str0.equals("0"))
      return "false";

    return null;
  }

  private void putIfPresent(Map data, String key1, Object obj) {
    if (key1 == null)
      return;

    if (obj == null)
      return;

    data.put(key1, obj);
  }

  private String buildDetails(String config[]) {
    HashMap data = new HashMap();
    putIfPresent(data, "StrNameFirst", config[2]);
    putIfPresent(data, "StrNameLast", config[3]);
    putIfPresent(data, "StrNameMiddle", config[4]);
    putIfPresent(data, "StrEmail", config[5]);
    putIfPresent(data, "StrCountryHome", config[8]);
    putIfPresent(data, "StrCityHome", config[9]);
    putIfPresent(data, "StrStateHome", config[10]);
    putIfPresent(data, "StrAddressHome", config[11]);
    putIfPresent(data, "StrZipHome", config[12]);
    putIfPresent(data, "StrPhoneHome", config[13]);
    putIfPresent(data, "StrPhoneWork", config[14]);
    putIfPresent(data, "StrPhoneMobile", config[16]);
    putIfPresent(data, "StrPhoneFax", config[15]);
    putIfPresent(data, "BolEmailShare", toBoolString(config[17]));
    putIfPresent(data, "StrPassword", config[1]);

    // Gender 1 becomes male and any other non-empty value female; a null or empty entry leaves
    // StrGender out.
    if (config[6] != null && config[6].length() > 0)
      putIfPresent(data, "StrGender", config[6].equals("1") ? ("male")
          : ("female"));

    java.util.Date birthDate = parseBirthday(config[7]);
    if (birthDate != null)
      putIfPresent(data, "StrBirthday",
          Long.toString(new Long(birthDate.getTime())));

    return (new DetailsEncoder()).encode(data);
  }

  @Override
  protected int getRequestType() {
    return 1;
  }

  /**
   * Expects yyyy.MM.dd, e.g. 1980.02.15, which becomes a Date whose epoch milliseconds
   * buildDetails sends as text; null or unparsable input is caught and yields null, so no birthday
   * is sent.
   */
  java.util.Date parseBirthday(String s0) {
    try {
      SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
      return df.parse(s0);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  protected ServerResponse parseResponse(Map result) throws Exception {
    ServerResponse serverRes = new ServerResponse();
    serverRes.setErrorCode(1);
    serverRes.setServerData(new Boolean(true));
    return serverRes;
  }
}
