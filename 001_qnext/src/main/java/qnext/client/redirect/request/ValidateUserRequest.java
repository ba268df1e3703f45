/*
 * Asks the server through the user-validate path whether a user is validated and returns the
 * answer as Boolean server data. The reply is judged from its validatedUsers list, and every reply
 * that reaches parseResponse keeps error code 1.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class ValidateUserRequest extends JsonRequest implements Executable{

	public ValidateUserRequest(Redirect redirect, RedirectSession session, URL server, Integer sessionId, Integer userId, String reportedIp){
		super(redirect,session,server,"/json/red_user_validate");
		if(sessionId != null){
			// sessionId is sent under uid and userId under sid, and reportedIp is sent as
			// reportedip.
			addParamIfPresent("uid",sessionId.toString());
		}
		if(userId != null){
			addParamIfPresent("sid",userId.toString());
		}
		if(reportedIp != null){
			addParamIfPresent("reportedip",reportedIp);
		}
	}
	
	// server data is true only for a single validated user with a non-zero session id
	@Override
	protected ServerResponse parseResponse(Map intermediate) throws Exception {
		ServerResponse response = new ServerResponse();
		List validated=(List) intermediate.get("validatedUsers");
		// Example: an empty list, a list of two users or a missing key all give data false, the
		// same as a single user whose session id is 0.
		if(validated != null && validated.size() == 1){
			Map user=(Map) validated.get(0);
			// sessionId must be a Long in the parsed map; any other type makes the cast throw out
			// of this method.
			long session_id=((Long) user.get("sessionId")).longValue();
			if(session_id==0){
				response.setErrorCode(1);
				response.setServerData(false);
			} else {
				response.setErrorCode(1);
				response.setServerData(true);
			}
		} else{
			response.setErrorCode(1);
			response.setServerData(false);
		}
		return response;
	}
}
