/*
 * Declares the setting keys for the AIM client version info and the main login host and port.
 */
package com.zalrelix.eim.service.oscar;

public interface AimProperties extends OscarCapsKeys {

    String aimClientVersionInfo = "EIMAimClientVersionInfo";

    String aimHostMain = "EIMAimHostMain";
    String aimPortMain = "EIMAimPortMain";
}
