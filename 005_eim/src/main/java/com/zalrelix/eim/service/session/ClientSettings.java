/*
 * Declares a settings contract that extends PropertyParser. It fixes a set of string keys, each
 * beginning with the EIMYim prefix, and one accessor for numeric values scoped by an instance id.
 * The interface gives only the key text and the signature; the lookup itself is left to
 * implementations. Code that refers to a setting through a constant stays correct as long as the
 * constant's string value is unchanged.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.util.PropertyParser;

public interface ClientSettings extends PropertyParser {
    /**
     * The string value of each constant is the setting's identity. Renaming the Java constant is
     * harmless, but editing the string changes which setting is addressed, and two constants
     * sharing one string would address the same setting.
     */
    public static final String VERSION_PROTO = "EIMYimVersionProto";
    public static final String VERSION_APP = "EIMYimVersionApp";
    public static final String VERSION_APP_STR = "EIMYimVersionAppStr";
    public static final String HOST_MAIN = "EIMYimHostMain";
    public static final String PORT_MAIN = "EIMYimPortMain";
    public static final String URL_AUTH_GET_KEY = "EIMYimUrlAuthGetKey";
    public static final String URL_LOGIN2 = "EIMYimUrlLogin2";
    public static final String URL_HTTP_BIN = "EIMYimUrlHttpBin";
    public static final String URL_CAPACITY_HTTP = "EIMYimUrlCapacityHttp";
    public static final String URL_CAPACITY_TCP = "EIMYimUrlCapacityTcp";
    public static final String VERSION_PROTO_HTTP = "EIMYimVersionProtoHttp";
    public static final String HTTP_COUNT_REDIRECT = "EIMYimHttpCountRedirect";
    public static final String TIMEOUT_TIMER = "EIMYimTimeoutTimer";
    public static final String TIMEOUT_KEEP_ALIVE = "EIMYimTimeoutKeepAlive";
    public static final String TIMEOUT_PING = "EIMYimTimeoutPing";
    public static final String DELAY_TRANSACTION = "EIMYimDelayTransaction";
    public static final String TIMEOUT_WRITE = "EIMYimTimeoutWrite";
    public static final String URL_AB_GET = "EIMYimUrlABGet";
    public static final String URL_AB_SET = "EIMYimUrlABSet";
    public static final String URL_PICTURE = "EIMYimUrlPicture";
    public static final String URL_AVATAR = "EIMYimUrlAvatar";
    public static final String HTTP_USER_AGENT = "EIMYimHttpUserAgent";
    public static final String HTTP_REFERER = "EIMYimHttpReferer";
    public static final String URL_ACCOUNT_CREATE = "EIMYimUrlAccountCreate";
    public static final String URL_FT = "EIMYimUrlFT";
    public static final String URL_FT13_RECEIVE = "EIMYimUrlFT13Receive";
    public static final String URL_FT13_SEND = "EIMYimUrlFT13Send";
    public static final String HOST_FT_RELAY = "EIMYimHostFTRelay";
    public static final String FT_VER_PROTO_SEND = "EIMYimFTVerProtoSend";
    public static final String FT_TOKEN_LENGTH = "EIMYimFTTokenLength";

    /**
     * Keys grouped under the CAPS_ prefix, covering picture sizes, a picture format list, a
     * picture data size and text length limits.
     */
    public static final String CAPS_PICT_SIZE_MIN = "EIMYimCapsPictSizeMin";
    public static final String CAPS_PICT_SIZE_MAX = "EIMYimCapsPictSizeMax";
    public static final String CAPS_PICT_SIZE_PREF = "EIMYimCapsPictSizePref";
    public static final String CAPS_PICT_LIST_FORMAT = "EIMYimCapsPictListFormat";
    public static final String CAPS_PICT_SIZE_DATA_MAX = "EIMYimCapsPictSizeDataMax";
    public static final String CAPS_TEXT_LENGTH_MAX = "EIMYimCapsTextLengthMax";
    public static final String CAPS_TEXT_STATUS_LENGTH_MAX = "EIMYimCapsTextStatusLengthMax";
    public static final String CAPS_TEXT_DETAIL_LENGTH_MAX = "EIMYimCapsTextDetailLengthMax";

    /**
     * Text default keys, kept apart from the connection, transfer and CAPS_ keys above.
     */
    public static final String TEXT_COLOR_FORE_DEF = "EIMYimTextColorForeDef";
    public static final String TEXT_FONT_FAMILY_DEF = "EIMYimTextFontFamilyDef";
    public static final String TEXT_FONT_SIZE_DEF = "EIMYimTextFontSizeDef";

    /**
     * Single keys for picture re-encoding and proxy tunnelling; like the others, these are only
     * key strings here and carry no default value.
     */
    public static final String PICT_REENCODE_PREF = "EIMYimPictReencodePref";

    public static final String PROXY_TRY_TUNNELING = "EIMYimProxyTryTunneling";

    /**
     * Returns a long for the named setting of the given instance, with a lower and an upper bound
     * passed alongside. How a missing, unparsable or out-of-range value is handled is decided by
     * the implementation, not by this declaration.
     */
    public long getLongSetting(long instanceId, String name, long minValue, long maxValue);
}
