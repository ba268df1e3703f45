package qnext.client.redirect.request;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class ShutdownRequest extends JsonRequest implements Executable
{    
  String password = "";
  
  public ShutdownRequest(Redirect redirect, RedirectSession session, URL url, Integer oemid, Integer uid, String password)
  {
    super(redirect, session, url, "/json/shutdown_self");
   
    if (oemid != null)
      addParamIfPresent("oemid", oemid.toString());

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    // The password is kept raw here. It is hashed and added as a parameter only when
    // getRequestType runs.
    this.password = password;
  }

  
  /**
   * Encode a string using MD5 to produce a hex String output
   * @param str The input String to be encoded
   * @return encoded String to a hex String output
   */
  String md5Hex(String str ) throws Exception 
  {   
    String MD5 = "MD5";
    MessageDigest md = MessageDigest.getInstance(MD5);
  
    byte[] bytes = str.getBytes("utf8");
    md.update(bytes, 0, bytes.length);

    // Signum 1 makes the digest read as a positive number, printed here in lowercase hex.
    String md5Str = new BigInteger(1, md.digest()).toString(16);
    
    return md5Str;    
  }

  /**
   * Adds the MD5 hash of the password as a parameter before the request is sent.
   */
  @Override
  protected int getRequestType()
  {
    try
    {      
      // A null password makes getBytes throw. That lands in the catch, which returns -3001 without
      // adding a password parameter.
      String chPasswordMd5 = md5Hex(password);
      if (chPasswordMd5 != null)
        addParamIfPresent("password", chPasswordMd5);
      
      return 1;
    } 
    catch ( Exception e ) 
    {
      logger.warning("exception creating MD5 representation of password!" + e.getMessage());
      return -3001;
    }	
  }

  /**
   * Always reports success, with true as the server data.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected ServerResponse parseResponse(Map jsonResponse) throws Exception 
  {
    ServerResponse response = new ServerResponse();
      
    // The parsed body is never read, so no content in the reply can turn this into a failure.
    response.setErrorCode(1);
    response.setServerData(true);
      
    return response;
  }
}
