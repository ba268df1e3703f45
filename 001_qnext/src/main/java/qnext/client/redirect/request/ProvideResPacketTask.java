/*
 * Uploads one packet of a resource to "/json/provide_res_packet". The constructor builds the full
 * URL, including every query parameter, and execute posts the raw packet bytes to it as the body.
 * It does not use JsonRequest: upload reports 1 when HttpClient.postBytes returns normally and
 * -1006 when it throws. execute turns that into error code 1 with data true, or the failure code
 * with no data.
 */
package qnext.client.redirect.request;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerResponse;
import qnext.client.net.HttpClient;
import qnext.client.redirect.Redirect;

public class ProvideResPacketTask implements Executable {
    Logger log = LogFactory.getLogger(LogCategory.REDIRECT);
    private String requestUrl = "";
    private byte[] packetData = null;

    public
    ProvideResPacketTask(
            Redirect manager,
            URL serverURL,
            Integer oemId,
            Integer uid,
            Integer sid,
            Integer pid,
            Integer duid,
            String resUuid,
            String mimeType,
            byte[] data,
            Integer packetId,
            Boolean lastPacket,
            Integer errorCode,
            Long size
    ) {
        // requestUrl starts as "", so the += steps build the URL left to right with serverURL's
        // string form as the prefix.
        requestUrl += serverURL + "/json/provide_res_packet";

        // oemId, duid, lastPacket, errorCode, packetId and size are dereferenced with toString, so
        // a null in any of them throws NullPointerException here. A null uid, sid or pid is
        // concatenated as the text "null".
        requestUrl += "?oemId=" + oemId.toString();
        requestUrl += "&uid=" + uid;
        requestUrl += "&sid=" + sid;
        requestUrl += "&pid=" + pid;
        // Only resUuid and mimeType go through URL encoding; for example, mimeType "text/plain" is
        // sent as "text%2Fplain".
        requestUrl += "&resUuid=" + encodeParam(resUuid);
        requestUrl += "&destUid=" + duid.toString();
        requestUrl += "&mimeType=" + encodeParam(mimeType);
        requestUrl += "&lastPacket=" + lastPacket.toString();
        requestUrl += "&errorCode=" + errorCode.toString();
        requestUrl += "&packetId=" + packetId.toString();
        requestUrl += "&size=" + size.toString();

        packetData = data;
    }
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding. Every JVM
            // supports UTF-8, so the catch only wraps the checked exception.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private int upload() {
        // The result starts as the failure code, so any exception from the post leaves -1006. The
        // reply content is not examined.
        int result = -1006;
        try {
            new HttpClient().postBytes(requestUrl, packetData);
            result = 1;
        } catch (Exception ex) {
        }
        return result;
    }

    public ServerResponse execute() {
        int result = upload( );
        if (result != 1) {
            ServerResponse response = new ServerResponse();
            response.setErrorCode(result);
            return response;
        }
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }

}
