/*
 * Names every MySpace setting as a string constant. Because the interface extends PropertyParser,
 * one object such as MySpaceProperties can supply both the key names and the parse methods that
 * buildCaps and the session call.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.util.PropertyParser;

/**
 * Interface keys of MySpace properties.
 */
public interface MySpacePropertyKeys extends PropertyParser {

	String CLIENT_VERSION_KEY = "EIMMsClientVersion";
	String CLIENT_AUTH_ALG_KEY = "EIMMsClientAuthAlg";
	String CLIENT_LANG_ID_KEY = "EIMMsClientLangID";
	String CLIENT_LANG_NAME_KEY = "EIMMsClientLangName";

	/**
	 * Host and port that MySpaceService.getPropertiesConnection uses for the default connection.
	 */
	String HOST_MAIN_KEY = "EIMMsHostMain";
	String PORT_MAIN_KEY = "EIMMsPortMain";

	/**
	 * MySpaceService.buildCaps reads the three picture size keys in the order min, preferred, max.
	 */
	String CAPS_PICT_SIZE_MIN_KEY  = "EIMMsCapsPictSizeMin";
	
	String CAPS_PICT_SIZE_MAX_KEY  = "EIMMsCapsPictSizeMax";
	
	String CAPS_PICT_SIZE_PREF_KEY  = "EIMMsCapsPictSizePref";

	String CAPS_PICT_LIST_FORMAT_KEY = "EIMMsCapsPictListFormat";
	String CAPS_PICT_SIZE_DATA_MAX_KEY = "EIMMsCapsPictSizeDataMax";

	String CAPS_TEXT_LENGTH_MAX_KEY = "EIMMsCapsTextLengthMax";
	String TEXT_COLOR_FORE_DEF_KEY = "EIMMsTextColorForeDef";
	String TEXT_COLOR_BACK_DEF_KEY = "EIMMsTextColorBackDef";
	String TEXT_FONT_FAMILY_DEF_KEY = "EIMMsTextFontFamilyDef";
	String TEXT_FONT_SIZE_DEF_KEY = "EIMMsTextFontSizeDef";

	/**
	 * MySpaceUserSession also reads this, in seconds, as the minimum gap between keep-alive profile
	 * requests.
	 */
	String MAIL_CHECK_INTERVAL_MIN_KEY = "EIMMsMailCheckIntervalMin";
	/**
	 * Maximum status and detail lengths, passed into ClientCaps by buildCaps.
	 */
	String CAPS_STATUS_LENGTH_MAX_KEY = "EIMMsCapsStatusLengthMax";
	String CAPS_DETAIL_LENGTH_MAX_KEY = "EIMMsCapsDetailLengthMax";
	
	/** Write timeout in milliseconds */
	String TIMEOUT_WRITE_KEY = "EIMMsTimeoutWrite";
	
	String URL_ACCOUNT_CREATE_KEY = "EIMMsUrlAccountCreate";
}
