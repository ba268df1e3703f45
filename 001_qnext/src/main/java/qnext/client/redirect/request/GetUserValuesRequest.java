/*
 * Fetches stored values for a user from "/json/get_user_values", sending uid, sid and pid only
 * when each is non-null. parseResponse flattens the reply's "userValues" list into one map. Each
 * dataKey maps to its dataValueHex string after BitStream.decodeHexString, and a companion key,
 * the dataKey plus ".version", holds the version as an Integer.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import com.zalrelix.utility.BitStream;

public class GetUserValuesRequest extends JsonRequest implements Executable {
    public GetUserValuesRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer uid,
            Integer sid,
            Integer pid
    ) {
        super(manager, context, serverURL, "/json/get_user_values");
        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }

        if (sid != null) {
            this.addParamIfPresent("sid", sid.toString());
        }

        if (pid != null) {
            this.addParamIfPresent("pid", pid.toString());
        }

    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        Map values = new HashMap();
        List userValues = (List) map.get("userValues");
        for (Map userValue : (List<Map>)userValues) {
            String valueData = (String)userValue.get("dataValueHex");
            String key = (String)userValue.get("dataKey");
            // A repeated dataKey overwrites the earlier value and its version, so the last
            // occurrence in the list wins.
            values.put(key, BitStream.decodeHexString(valueData));
            Long version = (Long)userValue.get("version");
            // A missing version is stored as 0; for example, key "k" with no version gives
            // "k.version" → 0, and with version 3 gives 3.
            if (version == null) {
                version = 0l;
            }
            values.put(key + ".version", version.intValue());
        }
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(values);
        return response;
    }

}
