package com.zalrelix.eim.service.oscar.core.session;

import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiService;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.NicknameService;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * What the contact-list code needs of a signed-on OSCAR connection.
 */
public interface ContactListConnection {
    /** The server-stored list: buddy list and privacy list. */
    SsiService getServices();

    NicknameService getNicknameService();

    /** Whether the account is an ICQ one. */
    boolean isIcq();

    /** The own UIN, or -1 when it is not known (AIM). */
    long getOwnUin();

    ScreenName getOwnScreenName();
}
