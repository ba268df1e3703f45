/*
 * Uploads an avatar to "/api2/set_avatar". The Swing Icon is painted into an RGB image, encoded as
 * PNG and sent as the request body. uid, sid, pid and a mid of "0" go as parameters. parseResponse
 * always returns code 1 with Boolean.TRUE.
 */
package qnext.client.redirect.request;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SetAvatarRequest extends JsonRequest implements Executable
{
  public SetAvatarRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    Icon icon)
  {
    super(parent, invoker, serverUrl, "/api2/set_avatar");

    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    // The fixed mid of "0" is added only when pid is non-null.
    if (pid != null)
      addParamIfPresent("mid", new Integer(0).toString());

    byte[] bytes = toPngBytes(icon);
    // When painting or encoding fails, toPngBytes returns null and no body is set, so the request
    // is built with its parameters alone.
    if (bytes != null)
      super.setBody(bytes);
  }


  private byte[] toPngBytes(Icon icon)
  {
    BufferedImage img;
    Graphics2D g;
    byte[] bytes = null;
    try
    {
      // TYPE_INT_RGB has no alpha channel, so transparent icon pixels stay the image's initial
      // black. An icon with zero width or height makes this constructor throw, and the catch below
      // turns that into null.
      img =
        new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
      g = img.createGraphics();
      icon.paintIcon(null, g, 0, 0);
      g.dispose();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(img, "png", baos);
      bytes = baos.toByteArray();
      baos.close();
    }
    catch (Throwable ex)
    {
      return null;
    }
    return bytes;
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
