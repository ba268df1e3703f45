/*
 * Builds ICQ defaults on top of the shared OSCAR defaults. It adds an empty client version info,
 * the main login host and port, status and detail text length limits, and the account-registration
 * URL.
 */
package com.zalrelix.eim.service.oscar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class IcqProperties extends OscarProperties implements IcqSettingKeys {

    public IcqProperties(final File file) {
        super(file, createDefaults());
    }

    protected static Map<String, Object> createDefaults() {

        final Map<String, Object> returned = OscarProperties.createDefaults();

        returned.put("EIMIcqClientVersionInfo", "");

        returned.put("EIMIcqHostMain", "login.icq.com");
        returned.put("EIMIcqPortMain", 5190);

        returned.put("EIMOscarCapsTextStatusLengthMax", 255);
        returned.put("EIMOscarCapsTextDetailLengthMax", 50);

        try {
            returned.put("EIMOscarUrlAccountCreate", new URL("https://www.icq.com/register/"));
        } catch (MalformedURLException unexpected) {
            // The URL is a fixed literal, so this is thrown only if that literal is malformed.
            throw new ExceptionInInitializerError(unexpected);
        }
        return returned;
    }
}
