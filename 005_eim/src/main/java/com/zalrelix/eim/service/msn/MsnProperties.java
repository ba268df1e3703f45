/*
 * Settings for the MSN service are loaded from a file through TypedProperties, falling back to
 * defaults for hosts, ports, picture and text limits, the write timeout and the signup URL. The
 * constructor hands the defaults to the superclass and then logs the loaded values. adjust is
 * overridden so that only the write timeout is clamped, and every other setting goes to the
 * superclass.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.service.msn.account.MsnRegisterAccount;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class MsnProperties extends TypedProperties implements MsnSettings {
    private static final EIMLogger LOG = EIMLogger.getInstance();

    public MsnProperties(File srcFile) {
        super(srcFile, defaultValues());

        if (LOG.canLogInfo(LogModule.MSN))
            LOG.traceInfo(LogModule.MSN, "Load properties: " + this);
    }

    /**
     * Each default keeps its own type (Integer, Long, Dimension, array, URL); EIMMsnTimeoutWrite
     * must stay a Long because adjust casts its value to Long.
     */
    private static Map<String, Object> defaultValues() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("EIMMsnHostMain", "messenger.hotmail.com");
        defaults.put("EIMMsnPortMain", 1863);
        defaults.put("EIMMsnHttpHost", "gateway.messenger.hotmail.com");
        defaults.put("EIMMsnHttpPort", 80);
        defaults.put("EIMMsnHttpUserAgent", "MSMSGS");
        defaults.put("EIMMsnCapsPictSizeMin", new Dimension(4, 4));
        defaults.put("EIMMsnCapsPictSizePref", new Dimension(96, 96));
        defaults.put("EIMMsnCapsPictSizeMax", new Dimension(96, 96));
        defaults.put("EIMMsnCapsPictListFormat", new EIMTypePicture[]{EIMTypePicture.PNG, EIMTypePicture.JPEG});
        defaults.put("EIMMsnCapsPictSizeDataMax", -1);
        defaults.put("EIMMsnCapsTextLengthMax", 400);
        defaults.put("EIMMsnCapsStatusLengthMax", 128);
        defaults.put("EIMMsnCapsDetailLengthMax", 40);
        defaults.put("EIMMsnTimeoutWrite", 30000L);
        try {
            defaults.put("EIMMsnUrlAccountCreate", new URL(MsnRegisterAccount.signupUrl));
        } catch (MalformedURLException e) {
            // A malformed signup URL is rethrown as an unchecked error, so construction fails
            // instead of running without that default.
            throw new ExceptionInInitializerError(e);
        }

        return defaults;
    }

    @Override
    protected Object adjust(String name, Object value) {
        // A non-negative timeout is clamped to 5000..120000 ms, with an error logged: 2000 becomes
        // 5000 and 300000 becomes 120000. A negative value is returned unchanged.
        if (name.equals("EIMMsnTimeoutWrite")) {
            long timeout = (Long) value;
            if (timeout >= 0) {
                if (timeout < 5000L) {
                    LOG.traceErr(LogModule.MSN, "Invalid " + name + '=' + value);
                    timeout = 5000L;
                } else if (timeout > 120000L) {
                    LOG.traceErr(LogModule.MSN, "Invalid " + name + '=' + value);
                    timeout = 120000L;
                }
            }
            return timeout;
        } else {
            return super.adjust(name, value);
        }
    }
}
