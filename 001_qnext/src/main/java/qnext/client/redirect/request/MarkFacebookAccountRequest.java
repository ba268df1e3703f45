/*
 * Sends uid, sid and pid to "/json/mark_facebook_account", each only when non-null and as a
 * decimal string. The reply's content is never read: parseResponse always returns code 1 with
 * Boolean.TRUE, so a result carries no data from the server.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class MarkFacebookAccountRequest extends JsonRequest implements
	Executable
{
	public MarkFacebookAccountRequest(
		Redirect parent,
		RedirectSession invoker,
		URL serverUrl,
		Integer uid,
		Integer sid,
		Integer pid)
	{
		super(parent, invoker, serverUrl, "/json/mark_facebook_account");
		if (uid != null)
			addParamIfPresent("uid", uid.toString());
		if (sid != null)
			addParamIfPresent("sid", sid.toString());
		if (pid != null)
			addParamIfPresent("pid", pid.toString());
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
