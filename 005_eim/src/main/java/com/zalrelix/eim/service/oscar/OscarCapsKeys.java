/*
 * Names the property keys that the OSCAR services read for picture limits, text length limits,
 * smiley conversion, the account-creation URL and the write timeout. Any property parser of this
 * type exposes them as constants.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.util.PropertyParser;

public interface OscarCapsKeys extends PropertyParser {
    public static final String PICT_SIZE_MIN_KEY          = "EIMOscarCapsPictSizeMin";
    public static final String PICT_SIZE_MAX_KEY          = "EIMOscarCapsPictSizeMax";
    public static final String PICT_SIZE_PREF_KEY         = "EIMOscarCapsPictSizePref";
    public static final String PICT_LIST_FORMAT_KEY       = "EIMOscarCapsPictListFormat";
    public static final String PICT_SIZE_DATA_MAX_KEY     = "EIMOscarCapsPictSizeDataMax";

    public static final String TEXT_MSG_LENGTH_MAX_KEY    = "EIMOscarCapsTextMsgLengthMax";
    /**
     * AimConfig defaults this limit to 255 and the detail limit to 50.
     */
    public static final String TEXT_STATUS_LENGTH_MAX_KEY = "EIMOscarCapsTextStatusLengthMax";
    public static final String TEXT_DETAIL_LENGTH_MAX_KEY = "EIMOscarCapsTextDetailLengthMax";

    public static final String HTML_CONVERT_SMILEYS_KEY = "EIMOscarHtmlConvertSmileys";

    /**
     * AimConfig stores a URL object under this key rather than text.
     */
    public static final String URL_ACCOUNT_CREATE_KEY    = "EIMOscarUrlAccountCreate";

    public static final String TIMEOUT_WRITE_KEY = "EIMOscarTimeoutWrite";
}
