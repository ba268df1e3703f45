package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

import java.util.Map;

/**
 * Told of the ICQ meta service: its status, the requests sent, the details received, and the
 * outcome of nickname requests. Detail maps are keyed by UserDetailField.
 */
public interface UserInfoListener {
    void onDetailsRequested(DetailsService service);

    /** The details of a reply, with the request id they answer and whether they are ICQ ones. */
    void onDetailsUpdated(DetailsService service, Map details, Object sequence, boolean isIcq);

    void onStatusUpdate(DetailsService service, ServiceStatus status);

    void onNicknameCompleted(NicknameService service, long uin, Map details);

    void onNicknameFailed(NicknameService service, long uin, NicknameError error);

    void onNicknameReceived(NicknameService service, long uin, Map details);
}
