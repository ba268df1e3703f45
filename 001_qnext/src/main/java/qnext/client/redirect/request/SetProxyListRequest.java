/*
 * Sends a list of proxies to "/json/red_proxy_set", with oemid, uid, sid and pid each sent only
 * when non-null. The entries are joined with ";" by the base class's joinValues into a single
 * "proxylist" parameter, and each entry is logged. A null list sends no proxylist parameter.
 * parseResponse ignores the reply and returns error code 1 with data true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SetProxyListRequest extends JsonRequest implements Executable {
    /**
     * Creates a "proxy_set" request object.
     */
    public SetProxyListRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer oemId,
            Integer uid,
            Integer sid,
            Integer pid,
            List proxyList
    ) {
        super(manager, context, serverURL, "/json/red_proxy_set");
        if (oemId != null) {
            this.addParamIfPresent("oemid", oemId.toString());
        }
        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }
        if (sid != null) {
            this.addParamIfPresent("sid", sid.toString());
        }
        if (pid != null) {
            this.addParamIfPresent("pid", pid.toString());
        }

        this.joinValues(proxyList, ";", true);
        if (proxyList != null) {
            // The joined string holds every entry in list order, so the server must split on ";".
            // An entry that itself contains ";" would be read as two entries.
            this.putParam("proxylist", joinValues(proxyList, ";", true), false);
            // Each entry is logged through its toString, one line per proxy.
            for (Object proxyItem : proxyList) {
                logger.info("adding proxy item to proxy list: " + proxyItem);
            }
        }
    }
    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
