/*
 * Declares the property key names for MSN settings, grouped as connection endpoints,
 * display-picture capabilities and length limits, plus a write timeout and an account-creation
 * URL. The constants hold key strings only, never the values themselves. A class implementing this
 * interface gets them as inherited constants along with the PropertyParser contract.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.util.PropertyParser;

public interface MsnSettings extends PropertyParser {
    // connection
    public static final String MAIN_HOST = "EIMMsnHostMain";
    public static final String MAIN_PORT = "EIMMsnPortMain";
    /**
     * The HTTP host, port and user-agent keys are separate from the main host and port keys, so
     * each connection path has its own settings.
     */
    public static final String HTTP_HOST = "EIMMsnHttpHost";
    public static final String HTTP_PORT = "EIMMsnHttpPort";
    public static final String HTTP_USER_AGENT = "EIMMsnHttpUserAgent";
    // picture
    public static final String CAPS_PICT_SIZE_MIN = "EIMMsnCapsPictSizeMin";
    public static final String CAPS_PICT_SIZE_MAX = "EIMMsnCapsPictSizeMax";
    public static final String CAPS_PICT_SIZE_PREF = "EIMMsnCapsPictSizePref";
    public static final String CAPS_PICT_LIST_FORMAT = "EIMMsnCapsPictListFormat";
    public static final String CAPS_PICT_SIZE_DATA_MAX = "EIMMsnCapsPictSizeDataMax";
    // length limits
    public static final String CAPS_TEXT_LENGTH_MAX = "EIMMsnCapsTextLengthMax";
    public static final String CAPS_STATUS_LENGTH_MAX = "EIMMsnCapsStatusLengthMax";
    public static final String CAPS_DETAIL_LENGTH_MAX = "EIMMsnCapsDetailLengthMax";
    /**
     * The write timeout and the account-creation URL keys sit under the length-limits heading but
     * are settings of their own.
     */
    public static final String TIMEOUT_WRITE = "EIMMsnTimeoutWrite";
    public static final String URL_ACCOUNT_CREATE = "EIMMsnUrlAccountCreate";
}
