package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.info;

import com.zalrelix.eim.service.oscar.protocol.snaccmd.ExtraInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ServiceResult;

import java.util.List;

/**
 * Told when the location service is ready, of the user info it got, and of the own extra info
 * the server reports.
 */
public interface InfoServiceListener {
    void serviceReady(InfoService service);

    void infoReceived(InfoService service, ServiceResult result);

    void extraInfoReceived(List<ExtraInfoBlock> extraInfos);
}
