/*
 * Asks the server through "/json/red_proxy_test" whether a proxy is required, optionally sending a
 * port and a message. parseResponse logs the reply's "proxyRequired" Boolean and returns it as
 * server data with error code 1. A missing key gives null data, not false.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class ProxyTestRequest extends JsonRequest implements Executable {
    public ProxyTestRequest(
        Redirect manager,
        RedirectSession context,
        URL serverURL,
        Integer port,
        String msg
    ) {
        super(manager, context, serverURL, "/json/red_proxy_test");
        if (port != null)
            this.addParamIfPresent("port", port.toString());
        if (msg != null)
            this.addParamIfPresent("msg", msg);
    }
    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        Boolean proxyRequired = (Boolean)map.get("proxyRequired");
        logger.info("proxy required: " + proxyRequired);
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(proxyRequired);
        return response;
    }
}
