/*
 * Sends an account-creation call to "/json/red_create_account", adding each constructor argument
 * as a named parameter only when it is non-null. The password is also kept in a field so that
 * getRequestType can check it. parseResponse reads the server's "uid" and returns it as the
 * response data.
 */
package qnext.client.redirect.request;

import com.zalrelix.utility.StringUtils;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class CreateAccountRequest extends JsonRequest implements Executable
{
  /**
   * Set only when a non-null password is given; otherwise it is still null when getRequestType
   * reads it.
   */
  private String password;


  public CreateAccountRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    String username,
    String password,
    String reportedIp,
    String email)
  {
    super(parent, invoker, serverUrl, "/json/red_create_account");
    if (oemID != null)
      addParamIfPresent("oemid", oemID.toString());
    if (username != null)
      addParamIfPresent("username", username);
    if (email != null)
      addParamIfPresent("email", email);
    if (password != null)
    {
      this.password = password;
      addParamIfPresent("password", password);
    }
    if (reportedIp != null)
      addParamIfPresent("reportedip", reportedIp);
  }


  @Override
  protected int getRequestType()
  {
    // A password that fails the printable-ASCII check makes this return -2003 instead of 1.
    if (StringUtils.isAsciiPrintable(password) == false)
      return -2003;
    return 1;
  }


  @Override
  protected ServerResponse parseResponse(Map respMap) throws Exception
  {
    // The uid arrives as a Long in the parsed map and is narrowed to an Integer. A reply without
    // "uid" makes intValue throw NullPointerException out of parseResponse.
    Long uidL = (Long) respMap.get("uid");
    Integer uid = uidL.intValue();
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);
    ret.setServerData(uid);
    return ret;
  }
}
