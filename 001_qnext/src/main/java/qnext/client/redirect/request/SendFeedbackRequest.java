/*
 * Submits user feedback to "/json/red_send_feedback". Ids, environment, feedback text and type are
 * sent as parameters, and optional debug text is compressed into a one-entry ZIP archive that
 * becomes the request body. Environment and feedback go through putParam with false, while the ids
 * and type use addParamIfPresent. parseResponse ignores the reply and returns error code 1 with
 * data true.
 */
package qnext.client.redirect.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SendFeedbackRequest extends JsonRequest implements Executable {

    /** Creates a "send_feedback" request object.
     *
     * @param type - the type of feedback
     * @param msg - message to send
     */
    public SendFeedbackRequest(
        Redirect redirectManager,
        RedirectSession context,
        URL serverURL,
        Integer oemId,
        Integer uid,
        Integer sid,
        Integer pid,
        String env,
        String msg,
        String debugInfo,
        Integer type
    ) {
        super(redirectManager, context, serverURL, "/json/red_send_feedback");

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
        if (env != null) {
            this.putParam("environment", env, false);
        }
        if (msg != null) {
            this.putParam("feedback", msg, false);
        }
        if (type != null) {
            this.addParamIfPresent("type", type.toString());
        }
        // Only non-empty debug text is zipped; null and "" both leave the body unset. The text is
        // encoded as UTF-8 into an entry named "feedback_debug.txt".
        if (debugInfo != null && debugInfo.length() > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zos = new ZipOutputStream(baos);
                ZipEntry entry = new ZipEntry("feedback_debug.txt");
                zos.putNextEntry(entry);
                byte[] dbgInfoBytes = debugInfo.getBytes("utf-8");
                zos.write(dbgInfoBytes);
                // close must come before toByteArray. Closing finishes the entry and writes the
                // archive's central directory, so reading the bytes earlier would give an
                // incomplete archive.
                zos.close();
                // If any step above throws IOException, the catch drops it and the request goes
                // out with no body.
                super.setBody(baos.toByteArray());
            } catch (IOException ex) { }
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
