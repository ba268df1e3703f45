/*
 * Asks the redirect's "/json/translate/get_translated_languages" endpoint for its languages and
 * returns them as a String[n][2] table. Row i holds the language_code and country_code of the i-th
 * entry in data.langs.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * Gets the "translated languages" from the redirect.
 * 
 * The result in the response data holds one language code and country code
 * pair for each translated language.
 */
public class TranslatedLanguagesRequest extends JsonRequest implements Executable
{
    
  public TranslatedLanguagesRequest(Redirect redirect, 
          RedirectSession session, URL url) {
    super(redirect, session, url, "/json/translate/get_translated_languages");
  }   
    
    @Override
    @SuppressWarnings("unchecked")
    protected ServerResponse parseResponse(Map parsedJson) throws Exception
    {
      ServerResponse response = new ServerResponse();
      
      // data must be a HashMap: a reply without it gives code -1007 and null data.
      HashMap map = (HashMap)parsedJson.get("data");
      if (map == null) 
      {
        response.setErrorCode(-1007);
        response.setServerData(null);
        return response;
      }
      // A missing langs list yields an empty table with code 1 rather than an error.
      List list = (List)map.get("langs");
      if (list == null) 
        list = new ArrayList();
      
      // Two entries give a 2 x 2 array such as {{language, country}, {language, country}}. A
      // missing code leaves that cell null.
      String[][] languages = new String[list.size()][2];
      
      for(int i = 0; i < list.size(); ++i)
      {
        HashMap lang = (HashMap)list.get(i);
        String code1 = (String)lang.get("language_code");
        String code2 = (String)lang.get("country_code");
        languages[i][0] = code1;
        languages[i][1] = code2;
      }
      response.setServerData(languages);
      response.setErrorCode(1);
      
      return response;
    }   
}
