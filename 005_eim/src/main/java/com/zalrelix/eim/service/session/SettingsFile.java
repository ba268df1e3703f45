/*
 * Holds the client settings as typed properties: a map of built-in defaults is passed to
 * TypedProperties together with the settings file, and values from the file take precedence.
 * getLongSetting reads a number through parseLong and forces it into a range, substituting the
 * caller's default when the number is not positive. All periods and timeouts among the defaults
 * are in milliseconds.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Yahoo! settings: built-in defaults, overridden by the values of the settings file.
 */
public final class SettingsFile extends TypedProperties implements ClientSettings {
    private static final EIMLogger LOG = EIMLogger.getInstance();

    /**
     * Read once when the class loads.
     */
    static final boolean DEBUG_TIMER = LOG.canLogInfo(LogModule.YIM_TIMER);

    public SettingsFile(File srcFile) {
        // defaultValues builds a new map on every construction, so no two instances share a
        // defaults map.
        super(srcFile, defaultValues());

        // The check keeps the string, which includes this object's toString, from being built when
        // info logging is off.
        if (LOG.canLogInfo(LogModule.YIM))
            LOG.traceInfo(LogModule.YIM, "Load properties: " + this);
    }

    private static Map<String, Object> defaultValues() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put(VERSION_PROTO, 16);
        defaults.put(VERSION_APP, 4194239L);
        defaults.put(VERSION_APP_STR, "9.0.0.2128");
        defaults.put(HOST_MAIN, "scs.msg.yahoo.com");
        defaults.put(PORT_MAIN, 5050);
        defaults.put(VERSION_PROTO_HTTP, 7);
        defaults.put(HTTP_COUNT_REDIRECT, 3);
        // Timer period 10 s; the keep-alive and ping defaults below are 60 s and one hour.
        defaults.put(TIMEOUT_TIMER, 10 * 1000L);
        defaults.put(TIMEOUT_KEEP_ALIVE, 60 * 1000L);
        defaults.put(TIMEOUT_PING, 60 * 60 * 1000L);
        // 500 ms between transactions; the write timeout after it is 30 s.
        defaults.put(DELAY_TRANSACTION, 500L);
        defaults.put(TIMEOUT_WRITE, 30 * 1000L);
        defaults.put(URL_AVATAR, "http://img.msg.yahoo.com/avatar.php");
        defaults.put(HTTP_REFERER, "");
        defaults.put(URL_ACCOUNT_CREATE, "https://edit.yahoo.com/registration");
        // Numbered placeholders {0} to {3}; the query names show token, sender and receiver, with
        // {0} as the host part.
        defaults.put(URL_FT13_RECEIVE, "http://{0}/relay?token={1}&sender={2}&recver={3}");
        defaults.put(URL_FT13_SEND, "http://{0}/relay?token={1}&sender={2}&recver={3}");
        defaults.put(HOST_FT_RELAY, "relay.msg.yahoo.com");
        defaults.put(FT_TOKEN_LENGTH, 24);
        defaults.put(CAPS_PICT_SIZE_MIN, new Dimension(16, 16));
        defaults.put(CAPS_PICT_SIZE_PREF, new Dimension(96, 96));
        defaults.put(CAPS_PICT_SIZE_MAX, new Dimension(96, 96));
        defaults.put(CAPS_PICT_LIST_FORMAT, new EIMTypePicture[]{EIMTypePicture.PNG, EIMTypePicture.JPEG, EIMTypePicture.GIF});
        defaults.put(CAPS_PICT_SIZE_DATA_MAX, -1);
        defaults.put(CAPS_TEXT_LENGTH_MAX, 800);
        defaults.put(CAPS_TEXT_STATUS_LENGTH_MAX, 255);
        defaults.put(CAPS_TEXT_DETAIL_LENGTH_MAX, 255);
        defaults.put(TEXT_COLOR_FORE_DEF, Color.BLACK);
        defaults.put(TEXT_FONT_FAMILY_DEF, "Arial");
        defaults.put(TEXT_FONT_SIZE_DEF, 10);
        defaults.put(PICT_REENCODE_PREF, true);
        defaults.put(PROXY_TRY_TUNNELING, true);
        try {
            // The URL constructor declares MalformedURLException even for fixed literals, which is
            // why these entries sit in the try block.
            defaults.put(URL_HTTP_BIN, new URL("http://shttp.msg.yahoo.com/notify/"));
            defaults.put(URL_CAPACITY_HTTP, new URL("http://vcs1.msg.yahoo.com/capacity"));
            defaults.put(URL_CAPACITY_TCP, new URL[]{new URL("http://vcs1.msg.yahoo.com/capacity"), new URL("http://vcs2.msg.yahoo.com/capacity")});
            defaults.put(URL_PICTURE, new URL("http://filetransfer.msg.yahoo.com:80/notifyft"));
            defaults.put(URL_AUTH_GET_KEY, new URL("https://login.yahoo.com/config/pwtoken_get"));
            defaults.put(URL_LOGIN2, new URL("https://login.yahoo.com/config/pwtoken_login"));
            defaults.put(URL_AB_SET, new URL("http://address.yahoo.com/yab/us"));
        } catch (MalformedURLException e) {
            // It is an Error, not a checked exception, so it leaves the constructor without being
            // declared.
            throw new ExceptionInInitializerError(e);
        }
        return defaults;
    }

    /**
     * A value of 0 or less gives the default; any other is kept within the limits.
     */
    public long getLongSetting(long defaultValue, String name, long minValue, long maxValue) {
        // Both branches below also apply to the default, so a default outside the range is clamped
        // as well.
        long value = parseLong(name);
        // With default 60000, min 1000 and max 120000: a stored 0 or -5 gives 60000; a stored 500
        // is raised to 1000; a stored 500000 is lowered to 120000. The last two also log a
        // warning.
        if (value <= 0) {
            value = defaultValue;
        }
        if (value < minValue) {
            LOG.traceWarn(LogModule.YIM, "Too small " + name + '=' + value);
            value = minValue;
        } else if (value > maxValue) {
            LOG.traceWarn(LogModule.YIM, "Too large " + name + '=' + value);
            value = maxValue;
        }
        return value;
    }
}
