package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.EIMObjectFactory;

/**
 * Object factory of the OSCAR networks. Besides the common checks, names must fit the fields the
 * protocol carries them in: a screen name has a one-byte length, and the names kept in the
 * server-stored buddy list (groups, nicknames) a two-byte length.
 */
class InfoFieldValidator extends EIMObjectFactory {

    /** Longest screen name, in UTF-8 bytes. */
    static final int MAX_SCREEN_NAME_BYTES = 0xff;

    /** Longest name of a server-stored item, in UTF-8 bytes. */
    static final int MAX_ITEM_NAME_BYTES = 0xffff;

    InfoFieldValidator() {
        super();
    }

    @Override
    protected boolean isValidString(final String buffer, final int type) {
        if (!super.isValidString(buffer, type)) {
            return false;
        }
        switch (type) {
            case TYPE_STR_USERNAME:
                return isLengthValid(buffer, MAX_SCREEN_NAME_BYTES);
            case TYPE_STR_NICKNAME:
            case TYPE_STR_GROUP:
                return isLengthValid(buffer, MAX_ITEM_NAME_BYTES);
            default:
                return true;
        }
    }
}
