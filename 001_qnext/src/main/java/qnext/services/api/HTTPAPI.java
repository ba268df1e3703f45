/*
 * Holds the HTTP client and the skin API given by the caller; only the skin field is public.
 */
package qnext.services.api;

import qnext.client.http.HttpClient;

public class HTTPAPI
extends BaseAPI {
    private HttpClient httpClient = null;
    public SkinAPI skin = null;

    public HTTPAPI(HttpClient httpClient, SkinAPI skinAPI) {
        this.httpClient = httpClient;
        this.skin = skinAPI;
    }
}
