package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;

/**
 * What the session components read from the stored contact list: pictures, details and
 * membership of the users.
 */
public interface UserDatabase {

    /**
     * Throws when the user has no stored picture attributes.
     */
    EIMPictureAttributes getPictureAttributes(UidUser user) throws EIMExceptionContainer;

    EIMDetailsUser getUserDetails(UidUser user) throws EIMExceptionContainer;

    boolean containsUser(UidUser user);

    int getUserListId(UidUser user) throws EIMExceptionContainer;
}
