/*
 * Abstract base for account creation that passes the uid and caps keys to BaseRegisterAccount,
 * along with the value the caps keys parse for the name EIMOscarUrlAccountCreate.
 */
package com.zalrelix.eim.service.aim;

import com.zalrelix.eim.account.BaseRegisterAccount;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.service.oscar.OscarCapsKeys;

import java.util.regex.Pattern;

public abstract class UrlAccountCreate extends BaseRegisterAccount {

    private static final String WORD_PATTERN_STRING = "\\w+";
    /**
     * Without UNICODE_CHARACTER_CLASS, \w matches only ASCII letters, digits and underscore.
     */
    protected static final Pattern WORD_PATTERN = Pattern.compile(WORD_PATTERN_STRING, Pattern.UNICODE_CASE);

    protected UrlAccountCreate(IEIMRegisterAccount.Uid uid, OscarCapsKeys oscarCapsKeys) {
        super(uid, oscarCapsKeys, oscarCapsKeys.parseChar("EIMOscarUrlAccountCreate"));
    }

}
