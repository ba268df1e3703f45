/*
 * Builds a request to the /api2/clear_avatar path that carries the user, session and pc ids as
 * query parameters. Its parsing reports success whatever the response map holds.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * Clears the user's avatar on the server.
 */
public class ClearAvatarRequest extends JsonRequest implements Executable {

	/**
	 * Each null id is skipped, so its parameter is left out of the query string.
	 */
	public ClearAvatarRequest(Redirect redirect, RedirectSession con, URL url, Integer oemId, Integer uid, Integer sessionId, Integer pcId){
		super(redirect, con, url,"/api2/clear_avatar");

		if(uid != null){
			this.addParamIfPresent("uid", uid.toString());
		}
		
		if(sessionId != null){
			this.addParamIfPresent("sid", sessionId.toString());
		}

		if(pcId != null){
			this.addParamIfPresent("pid", pcId.toString());
		}	
		
		// mid is always "0", and it is sent only when a pc id is given.
		if(pcId != null){
			this.addParamIfPresent("mid", new Integer(0).toString());
		}	
	}

	
	/**
	 * The map contents are ignored: parsing always gives error code 1 with server data true.
	 */
	@Override
	protected ServerResponse parseResponse(Map response) throws Exception {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setErrorCode(1);
		serverResponse.setServerData(true);
		return serverResponse;
	}
}
