/*
 * Fetches text ads from "/json/text_ad_list" for optional oemId and uid parameters. parseResponse
 * turns each entry of the reply's "textAdList" into a TextAd built from its id, text, duration and
 * url. The ads are returned in reply order as an ArrayList in the server data, with error code 1.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.TextAd;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class TextAdListRequest extends JsonRequest implements Executable {

    /** Creates a "text_ad_list" request object.
     *
     * @param oemId - the client's OEM id
     */
    public TextAdListRequest(
        Redirect manager,
        RedirectSession context,
        URL serverURL,
        Integer oemId,
        Integer uid
    ) {
        super(manager, context, serverURL, "/json/text_ad_list");
        if (oemId != null) {
            this.addParamIfPresent("oemId", oemId.toString());
        }
        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }
    }
    
    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        ArrayList ads = new ArrayList();
        // A missing "textAdList", or an entry without id or duration, throws NullPointerException
        // during unboxing, and the declared Exception carries it to the caller. id is narrowed to
        // int while duration stays long.
        for (Map item : (List<Map>)map.get("textAdList")) {
            TextAd ad = new TextAd(
                ((Long)item.get("id")).intValue(),
                (String)item.get("text"),
                ((Long)item.get("duration")).longValue(),
                (String)item.get("url")
            );
            ads.add(ad);
        }
        // An empty list in the reply still succeeds, giving an empty ArrayList as data.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(ads);
        return response;
    }
}
