package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;

import java.util.Map;

/**
 * Told what the ICQ details service got back: acks and errors of a change of the own details, and
 * the info asked for about a user.
 */
public interface DetailsListener {
    /** One part of a change was refused. */
    void onDetailsError(DetailsRequest request, DetailsError error);

    /** One part of a change was taken. */
    void onDetailsAck(DetailsRequest request);

    /**
     * Every part of the change has been answered.
     *
     * @param field  what the caller passed with the change (the update mode)
     * @param result true when every part was taken
     */
    void onDetailsChanged(DetailsRequest request, Map<UserDetailField, Object> details, Object field, boolean result);

    void onShortInfoReceived(InfoRequest request, long uin, ShortInfo info);

    /** All parts of the full info came. */
    void onFullInfoReceived(InfoRequest request, long uin, Map<UserDetailField, Object> details);

    /** The full info ended early; these are the parts that came. */
    void onInfoReceived(InfoRequest request, long uin, Map<UserDetailField, Object> details);
}
