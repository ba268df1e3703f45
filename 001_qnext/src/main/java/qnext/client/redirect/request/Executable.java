package qnext.client.redirect.request;

import qnext.client.internal.ServerResponse;

/**
 * A task that runs one request and reports its outcome as a ServerResponse.
 */
public interface Executable {

    /**
     *
     * @return the response of the redirect request
     */

    ServerResponse execute();
}
