/*
 * Looks up a download code through "/json/get_download_code_info", sending the code only when it
 * is non-null. parseResponse always reports code 1 and returns the whole response map as server
 * data, so every field of the reply stays available to the caller.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class GetDownloadCodeInfoRequest
	extends JsonRequest
	implements Executable
{
	public GetDownloadCodeInfoRequest(
		Redirect parent,
		RedirectSession invoker,
		URL serverUrl,
		String code)
	{
		super(parent, invoker, serverUrl, "/json/get_download_code_info");
		if (code != null)
			addParamIfPresent("code", code);
	}


	@Override
	protected ServerResponse parseResponse(Map respMap) throws Exception
	{
		String email = (String) respMap.get("email");
		String userName = (String) respMap.get("userName");
		Long uid = (Long) respMap.get("uid");
		String password = (String) respMap.get("password");
		ServerResponse ret = new ServerResponse();
		ret.setErrorCode(1);
		ret.setServerData(respMap);
		return ret;
	}
}
