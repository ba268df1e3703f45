/*
 * Builds a UUX request whose payload is an XML Data element holding up to three optional children:
 * PSM, CurrentMedia and MachineGuid. Each setter stores its value and then rebuilds the whole
 * payload from all three fields. The calls can therefore come in any order, and the payload after
 * the last call reflects every field set so far. The constructor refuses a queue flagged
 * STATUS_UNSUPPORTED with UnsupportedQueueException.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.error.UnsupportedQueueException;
import com.zalrelix.eim.util.common.MediaInfo;

public class PersonalStatusCommand extends ParamCommand {

    private String psm;
    private String currentMedia;
    private String machineGuid;

    public PersonalStatusCommand(RequestQueue queue) {
        super(queue);
        if (queue.hasFlag(RequestQueue.STATUS_UNSUPPORTED)) {
            throw new UnsupportedQueueException(new RequestQueue[]{queue});
        }
        psm = null;
        currentMedia = null;
        machineGuid = null;
        setCommandName("UUX");
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    public void setPsm(String psm) {
        this.psm = psm;
        sendState();
    }

    public String getPsm() {
        return psm;
    }

    public void setCurrentMedia(String currentMedia) {
        this.currentMedia = currentMedia;
        sendState();
    }

    public void setMachineGuid(String machineGuid) {
        this.machineGuid = machineGuid;
        sendState();
    }

    public String getMachineGuid() {
        return machineGuid;
    }

    /**
     * Joins the fixed markers and the three text values with the two-character sequence
     * backslash-zero, turning null values into empty strings and wrapping a media value in braces,
     * then passes the result to setCurrentMedia. For example, artist A with everything else null
     * gives \0Music\01\0{0} - {1}\0A\0\0\0\0.
     */
    public void setNowPlaying(
            String artist, String title, String album,
            MediaInfo media) {
        String DELIMITER = "\\0";
        StringBuilder builder = new StringBuilder();
        builder.append(DELIMITER).append("Music");
        builder.append(DELIMITER).append("1");
        builder.append(DELIMITER).append("{0} - {1}");
        builder.append(DELIMITER).append((artist == null) ? "" : artist);
        builder.append(DELIMITER).append((title == null) ? "" : title);
        builder.append(DELIMITER).append((album == null) ? "" : album);
        builder.append(DELIMITER).append((media == null) ? "" : "{" + media + "}");
        builder.append(DELIMITER);
        setCurrentMedia(builder.toString());
    }

    /**
     * A null field omits its element entirely, and present values are XML-escaped through
     * escapeXml. With all three fields null the payload is just an empty Data element.
     */
    private void sendState() {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append("Data").append(">");
        if (psm != null) {
            builder.append("<").append("PSM").append(">");
            builder.append(StringCodecUtil.escapeXml(psm, false));
            builder.append("</").append("PSM").append(">");
        }
        if (currentMedia != null) {
            builder.append("<").append("CurrentMedia").append(">");
            builder.append(StringCodecUtil.escapeXml(currentMedia, false));
            builder.append("</").append("CurrentMedia").append(">");
        }
        if (machineGuid != null) {
            builder.append("<").append("MachineGuid").append(">");
            builder.append(StringCodecUtil.escapeXml(machineGuid, false));
            builder.append("</").append("MachineGuid").append(">");
        }
        builder.append("</").append("Data").append(">");
        setPayload(builder.toString());
    }
}
