/*
 * Builds the default properties for the AIM connection and passes them, with the given mapping
 * file, to the base properties class. The defaults start from the shared OSCAR defaults, and the
 * entries added here add to or replace them.
 */
package com.zalrelix.eim.service.oscar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class AimConfig extends OscarProperties implements AimProperties {
    public AimConfig(File mapping) {
        super(mapping, createDefaults());
    }

    protected static Map<String, Object> createDefaults() {
        final Map<String, Object> defaults = OscarProperties.createDefaults();

        defaults.put("EIMAimClientVersionInfo", "");

        defaults.put("EIMAimHostMain", "login.oscar.aol.com");
        defaults.put("EIMAimPortMain", 5190);

        defaults.put("EIMOscarCapsTextStatusLengthMax", 255);
        defaults.put("EIMOscarCapsTextDetailLengthMax", 50);

        // The URL constructor declares a checked MalformedURLException even for a fixed literal,
        // so it is caught and rethrown as an ExceptionInInitializerError.
        try {
            defaults.put("EIMOscarUrlAccountCreate", new URL("https://new.aol.com/productsweb/"));
        } catch (MalformedURLException any) {
            // shall never happen
            throw new ExceptionInInitializerError(any);
        }

        return defaults;
    }
}
