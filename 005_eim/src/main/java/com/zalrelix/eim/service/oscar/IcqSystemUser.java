/*
 * Creates ICQ system users: the screen name is normalized and decoded through DBCall before the
 * base class builds the user, and the system user name is fixed.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.util.exception.DBCall;

final class IcqSystemUser extends InfoFieldValidator {

    @Override
    public UidUser createUidUser(final String icqSystemScreenName) {
        final String system = DBCall.decode(DBCall.normalize(icqSystemScreenName));
        return super.createUidUser(system);
    }

    @Override
    public String createSystemUser() {
        return "AOL System Msg";
    }
}
