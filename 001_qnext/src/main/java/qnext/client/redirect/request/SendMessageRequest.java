/*
 * Sends a message to another user through the send-message path, adding oemid, uid, sid, pid,
 * touid, type and msg as parameters only when each is non-null. JsonRequest routes replies with an
 * errorCode to its error parsing, so parseResponse only marks success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SendMessageRequest extends JsonRequest implements Executable{

	public SendMessageRequest(Redirect redirect, RedirectSession session, URL server, Integer oemId, Integer uid, Integer sid, Integer pid, Integer touid, Integer type, String msg) {
		super(redirect, session, server, "/json/red_send_message");
		if(oemId != null)
			addParamIfPresent("oemid", oemId.toString());
                if(uid != null)
			addParamIfPresent("uid", uid.toString());
		if(sid != null)
			addParamIfPresent("sid", sid.toString());
		if(pid != null)
			addParamIfPresent("pid", pid.toString());
		// The recipient goes out as touid, and the numeric type and oemId are sent as decimal
		// text.
		if(touid != null)
			addParamIfPresent("touid", touid.toString());
                if(type != null)
			addParamIfPresent("type", type.toString());
		if(msg != null)
			addParamIfPresent("msg", msg);
	}
        	
	@Override
	protected ServerResponse parseResponse(Map intermediate) throws Exception {
		// Nothing is read from the reply map; the result is error code 1 with data true.
		ServerResponse response = new ServerResponse();
		response.setErrorCode(1);
		response.setServerData(true);
		return response;
	}
}
