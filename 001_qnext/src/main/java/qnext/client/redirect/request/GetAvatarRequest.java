/*
 * Fetches an avatar image from /api2/get_avatar and turns the returned bytes into a Swing
 * ImageIcon. The constructor fixes the size limit at 120 by 120 and the service at qnext.
 * parseResponse returns the icon with code 1 only when it loaded completely.
 */
package qnext.client.redirect.request;

import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class GetAvatarRequest extends HttpRequest implements Executable 
{
    public GetAvatarRequest(Redirect redirect, RedirectSession session,
            URL url,
            Integer uid,
            Integer sid,
            Integer pid,
            Integer tc)
    {
        super(redirect, session, url, "/api2/get_avatar");
        // tc is sent only together with uid, and must then be non-null, since tc.toString() is
        // called without a check.
        if ( uid != null ) {
            addParamIfPresent("uid", uid.toString());
            addParamIfPresent("tc", tc.toString());
        }
        if ( sid != null )
            addParamIfPresent("sid", sid.toString());
        if ( pid != null )
            addParamIfPresent("pid", pid.toString());

        // mid is always 0 here, while the contact request takes it as an argument.
        addParamIfPresent("mid", "0");
        addParamIfPresent("width_max", "120");
        addParamIfPresent("height_max", "120");
        addParamIfPresent("service", "qnext");
    }

    @Override
    protected ServerResponse parseResponse(byte[] rawData) throws Exception
    {
        ServerResponse response = new ServerResponse();

        // A null or undecodable body yields -3001 with no server data. Otherwise the server data is an ImageIcon
        // built from the bytes.
        if ( rawData == null ) {
            response.setErrorCode(-3001);
            return response;
        }

        // ImageIcon finishes decoding the bytes before its constructor returns, so the load status
        // is final here. Any status other than COMPLETE, such as ERRORED, is handled the same way
        // as a missing body.
        ImageIcon icon = new ImageIcon(rawData);
        if ( icon.getImageLoadStatus() != MediaTracker.COMPLETE ) {
            response.setErrorCode(-3001);
            return response;
        }

        response.setErrorCode(1);
        response.setServerData(icon);
        return response;
    }
}
