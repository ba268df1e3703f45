package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.StatusMessageService;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ErrorInfo;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Told of the status strings buddies set, of the away messages asked for, and of failed asks.
 */
public interface StatusMessageListener {
    void statusMessageReceived(StatusMessageService service, ScreenName buddy, String statusMessage);

    void awayMessageReceived(StatusMessageService service, ScreenName buddy, String awayMessage);

    void errorReceived(StatusMessageService service, ScreenName buddy, ErrorInfo error);
}
