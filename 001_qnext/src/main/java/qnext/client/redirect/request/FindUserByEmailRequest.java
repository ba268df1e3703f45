/*
 * Looks up one account by exact e-mail through "/json/red_search_users" and returns its name and
 * numeric id in a UserAccountResponse. The constructor encodes a single search item (field EMAIL,
 * exact match, operator AND) with a DetailsEncoder and also sends overrideHideEmail=true.
 * parseResponse requires exactly one entry in the reply's "users" list and returns a distinct
 * error code for each way the reply can fall short.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.internal.UserAccountResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;
import qnext.client.redirect.messages.SearchItemTo;

public class FindUserByEmailRequest extends JsonRequest implements Executable {
    public FindUserByEmailRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            String email) {
        super(manager, context, serverURL, "/json/red_search_users");
        this.addParamIfPresent("overrideHideEmail", "true");

        // The search is wrapped in a one-item list because the encoder takes a collection, the
        // same form SearchUsersRequest builds for several criteria.
        ArrayList items = new ArrayList();
        items.add(new SearchItemTo("EMAIL", email, true, "AND"));
        String encoded = new DetailsEncoder("qnext").encode(items);
        logger.info("encoding search request into codec: " + encoded);
        this.putParam("searchitems", encoded, true);
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {

        List users = (List) map.get("users");
        // A missing "users" key counts as zero users, giving -2092 rather than a null dereference.
        int userCount = (users == null ? 0 : users.size());
        int uid = -1;
        String userName = null;
        ServerResponse resp;
        if (userCount == 0) {
            // no user has this e-mail
            resp = new ServerResponse();
            resp.setErrorCode(-2092);
            return resp;
        } else if (userCount > 1) {
            // e-mail is not unique
            resp = new ServerResponse();
            resp.setErrorCode(-2089);
            return resp;
        } else {
            Map user = (Map) users.get(0);
            // The id is checked before the name, so an entry missing both returns -2079. The id
            // must arrive as a Long for the cast to succeed.
            Long tempUID = (Long) user.get("userId");
            userName = (String) user.get("userName");
            if (tempUID == null) {
                resp = new ServerResponse();
                resp.setErrorCode(-2079);
                return resp;
            }
            if (userName == null) {
                resp = new ServerResponse();
                resp.setErrorCode(-2002);
                return resp;
            }
            // intValue keeps only the low 32 bits; for example, 4294967297L becomes 1.
            uid = tempUID.intValue();
        }

        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        UserAccountResponse data = new UserAccountResponse();
        data.name = userName;
        data.UID = uid;
        response.setServerData(data);
        return response;
    }
}
