/*
 * Holds the MySpace client's settings, filling any key the property file leaves out from a
 * built-in default map that the constructor hands to the TypedProperties base together with the
 * file. The constructor logs the loaded result when info logging is on for the MS module. adjust
 * keeps the write timeout within bounds and leaves every other key to the base class.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * MySpace properties
 */
public final class MySpaceProperties extends TypedProperties implements MySpacePropertyKeys {

	private static final int CLIENT_VERSION = 823;
	private static final int CLIENT_AUTH_ALG = 196610;
	private static final int CLIENT_LANG_ID = 1033;
	private static final String DEFAULT_LANG_NAME = "English";
	
	private static final EIMLogger LOG4 = EIMLogger.getInstance();

	/**
	 * MySpace properties.
	 * 
	 * @param _file
	 *            Property file to load properties from.
	 */
	public MySpaceProperties(final File _file) {
		super(_file, defaultProperties());
		if (MySpaceProperties.LOG4.canLogInfo(EIMLogger.LogModule.MS)) {
			MySpaceProperties.LOG4.traceInfo(EIMLogger.LogModule.MS, "Load properties: " + this);
		}
	}

	/**
	 * Builds a fresh map on each call, and each value's Java type matches how its key is later
	 * parsed, such as Dimension for the picture sizes and an EIMTypePicture array for the format
	 * list.
	 */
	private static Map<String, Object> defaultProperties() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(CLIENT_VERSION_KEY, CLIENT_VERSION);
		map.put(CLIENT_AUTH_ALG_KEY, CLIENT_AUTH_ALG);
		map.put(CLIENT_LANG_ID_KEY,  CLIENT_LANG_ID);
		map.put(CLIENT_LANG_NAME_KEY,  DEFAULT_LANG_NAME);
		
		map.put(HOST_MAIN_KEY, "im.myspace.akadns.net");
		map.put(PORT_MAIN_KEY, 1863);

		map.put(CAPS_PICT_SIZE_MIN_KEY, new Dimension(1, 1));
		map.put(CAPS_PICT_SIZE_PREF_KEY, new Dimension(170, 580));
		map.put(CAPS_PICT_SIZE_MAX_KEY, new Dimension(170, 580));
		
		map.put(CAPS_PICT_LIST_FORMAT_KEY, new EIMTypePicture[] { EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF });

		map.put(CAPS_PICT_SIZE_DATA_MAX_KEY, -1);
		map.put(CAPS_TEXT_LENGTH_MAX_KEY, 400);

		map.put(TEXT_COLOR_FORE_DEF_KEY, Color.BLACK);
		map.put(TEXT_COLOR_BACK_DEF_KEY, Color.WHITE);
		map.put(TEXT_FONT_FAMILY_DEF_KEY, "Times");
		map.put(TEXT_FONT_SIZE_DEF_KEY, 16);
		
		map.put(MAIL_CHECK_INTERVAL_MIN_KEY, 60);
		
		map.put(CAPS_STATUS_LENGTH_MAX_KEY, 140);
		map.put(CAPS_DETAIL_LENGTH_MAX_KEY, 128);
		
		// Must be a Long, because adjust casts this key's value to Long.
		map.put(TIMEOUT_WRITE_KEY, 30000L);
		
		return map;
	}

	/**
	 * Clamps the write timeout. A negative value passes through untouched, 0 to 4999 becomes 5000
	 * and anything above 120000 becomes 120000, with an error logged in both clamped cases. For
	 * example, 2000 is raised to 5000, while the default 30000 is kept.
	 */
	@Override
	protected Object adjust(final String _key, final Object _v) {
		if (_key.equals(TIMEOUT_WRITE_KEY)) {
			Long time = (Long) _v;
			if (time < 0) {
				return time;
			}
			if (time < 5000) {
				LOG4.traceErr(EIMLogger.LogModule.MS, "Invalid " + _key + "=" + _v);
				time = 5000L;
			} else if (time > 120000) {
				LOG4.traceErr(EIMLogger.LogModule.MS, "Invalid " + _key + "=" + _v);
				time = 120000L;
			}
			return time;
		}
		return super.adjust(_key, _v);
	}

}
