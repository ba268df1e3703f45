/*
 * Fetches translations for a language and country from "/json/translate/get_language" and rewrites
 * them as one XML string. parseResponse takes the "trans" list under "data" and emits one string
 * element per entry, holding its tag name and XML-encoded value. It returns the text as the only
 * item of a one-element String array.
 */
package qnext.client.redirect.request;

import com.zalrelix.sax.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class GetLanguageRequest
	extends JsonRequest
	implements Executable
{
	public GetLanguageRequest(
		Redirect parent,
		RedirectSession invoker,
		URL serverUrl,
		String languageCode,
		String countryCode)
	{
		super(parent, invoker, serverUrl, "/json/translate/get_language");
		if (languageCode != null)
			addParamIfPresent("language_code", languageCode);
		if (countryCode != null)
			addParamIfPresent("country_code", countryCode);
	}


	@Override
	protected ServerResponse parseResponse(Map respMap) throws Exception
	{
		// Builds a skin XML table from the "trans" entries of the response data
		HashMap data = (HashMap) respMap.get("data");
		// With no "data" object, the result carries error code -1007 and null data instead of
		// throwing.
		if (data == null)
		{
			ServerResponse ret = new ServerResponse();
			ret.setErrorCode(-1007);
			ret.setServerData(null);
			return ret;
		}

		List translations = (List) data.get("trans");
		// A missing "trans" list is treated as empty, so the reply still yields a skin with an
		// empty table rather than an error.
		if (translations == null)
			translations = new ArrayList();

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<skin>");
		sb.append("<table>");
		for (int i = 0; i < translations.size(); i++)
		{
			// For an entry with tag_name "ok" and trans_value "A&B", this appends a string element
			// with tag "ok" and a value holding the xmlEncode form of "A&B".
			HashMap item = (HashMap) translations.get(i);
			String tagName = (String) item.get("tag_name");
			String transValue = (String) item.get("trans_value");
			sb.append("<string ");
			sb.append("tag=\"" + tagName + "\" ");
			sb.append("value=\"" + Utility.xmlEncode(transValue) + "\"");
			sb.append("/>");
		}
		sb.append("</table>");
		sb.append("</skin>");
		String[] result = new String[1];
		result[0] = sb.toString();
		ServerResponse ret = new ServerResponse();
		ret.setServerData(result);
		ret.setErrorCode(1);
		return ret;
	}
}
