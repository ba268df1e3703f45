/*
 * Holds OSCAR settings in a file-backed TypedProperties, with shared defaults for picture sizes
 * and formats, data and message length limits, smiley conversion and the write timeout. Subclasses
 * add their own keys to the map that createDefaults returns. adjust clamps the write timeout and
 * passes every other key to the base class.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.util.TypedProperties;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the EIM generic settings for the ICQ/AIM protocol
 */
class OscarProperties extends TypedProperties implements OscarCapsKeys {

    protected OscarProperties(final File file, final Map<String, Object> defaults) {
        super(file, defaults);

        // The full properties text is built only when the OSCAR module can log.
        if (EIMLogger.getInstance().canLog(EIMLogger.LogModule.OSCAR)) {
            OscarHelper.debug("Load properties: " + this);
        }
    }

    protected static Map<String, Object> createDefaults() {

        // The 6 is only an initial capacity; the map grows to hold every entry put below.
        final Map<String, Object> returned = new HashMap<String, Object>(6);

        returned.put("EIMOscarCapsPictSizeMin", new Dimension(15, 15));
        returned.put("EIMOscarCapsPictSizeMax", new Dimension(64, 64));
        returned.put("EIMOscarCapsPictSizePref", new Dimension(64, 64));

        returned.put("EIMOscarCapsPictListFormat", new EIMTypePicture[]{
                EIMTypePicture.JPEG,
                EIMTypePicture.GIF,
                EIMTypePicture.GIF_ANIMATED,
                EIMTypePicture.BMP});

        // 7 * 1024 = 7168.
        returned.put("EIMOscarCapsPictSizeDataMax", 7 * 1024);

        returned.put("EIMOscarCapsTextMsgLengthMax", 2544);

        returned.put("EIMOscarHtmlConvertSmileys", true);

        // 30 * 1000 = 30000, inside the 5000..120000 range that adjust enforces.
        returned.put("EIMOscarTimeoutWrite", 30 * 1000L);

        return returned;
    }

    @Override
    protected Object adjust(final String key, final Object value) {

        Object result;

        // Negative values are kept, values from 0 to 4999 become 5000, and values above 120000
        // become 120000, with a warning for each change: 2000 gives 5000, 200000 gives 120000, and
        // -1 stays -1.
        if (key.equals("EIMOscarTimeoutWrite")) {

            // The value must be a Long; any other type fails this cast.
            Long number = (Long)value;

            if (number < 0) {
                // negative values are kept unchanged
            } else {
                if (number < 5 * 1000) {
                    OscarHelper.warn("Invalid " + key + '=' + value);
                    number = 5 * 1000L;
                } else if (number > 120 * 1000) {
                    OscarHelper.warn("Invalid " + key + '=' + value);
                    number = 120 * 1000L;
                }
            }

            result = number;
        } else {
            result = super.adjust(key, value);
        }
        return result;
    }
}
