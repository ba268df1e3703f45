/*
 * Sends an invitation through the send-zone-invite path, adding each of its ten inputs as a
 * parameter only when it is non-null. getRequestType checks the required parameters before the
 * request goes out, and any non-error reply becomes a success response.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SendZoneInviteRequest extends JsonRequest implements Executable{

	public SendZoneInviteRequest(Redirect redirect, RedirectSession session, URL server, Integer oemId, Integer uid, Integer sid, Integer pid, String name, String email, String message, String url, String zoneType, String service) {
		super(redirect, session, server, "/json/red_send_zone_invite");
		if(oemId != null)
			addParamIfPresent("oemid", oemId.toString());
		if(uid != null)
			addParamIfPresent("uid", uid.toString());
		if(sid != null)
			addParamIfPresent("sid", sid.toString());
		if(pid != null)
			addParamIfPresent("pid", pid.toString());
		if(name != null)
			addParamIfPresent("name", name);
		if(email != null)
			addParamIfPresent("email", email);
		if(message != null)
			addParamIfPresent("message", message);
		if(url != null)
			addParamIfPresent("url", url);
		// The zoneType argument goes out under the key zone.
		if(zoneType != null)
			addParamIfPresent("zone", zoneType);
		if(service != null)
			addParamIfPresent("service", service);
	}
        
	// name, email and message are required
	@Override
	protected int getRequestType() {
		
		// The check reads the parameters back with getDecodedParam, so it sees exactly what the
		// constructor added. Example: a null email at construction is never added, so this returns
		// -2032 instead of 1.
		if(getDecodedParam("name") != null && getDecodedParam("email") != null && getDecodedParam("message") != null)
			return 1;
		else
			return -2032;
	}
    
	@Override
	protected ServerResponse parseResponse(Map intermediate) throws Exception {
		// The reply map is ignored; the result is error code 1 with data true.
		ServerResponse response = new ServerResponse();
		response.setErrorCode(1);
		response.setServerData(true);
		return response;
	}
}
