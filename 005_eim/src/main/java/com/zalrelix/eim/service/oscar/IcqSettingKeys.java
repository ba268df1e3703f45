/*
 * Names the setting keys for ICQ client version info and the main host and port.
 */
package com.zalrelix.eim.service.oscar;

public interface IcqSettingKeys extends OscarCapsKeys {

    String icqClientVersionInfo = "EIMIcqClientVersionInfo";

    String icqHostMain = "EIMIcqHostMain";
    String icqPortMain = "EIMIcqPortMain";
}
