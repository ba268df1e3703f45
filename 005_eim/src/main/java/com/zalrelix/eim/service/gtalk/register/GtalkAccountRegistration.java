/*
 * Builds a Google Talk account registration: the factory loads the given file as XmppProperties
 * and passes it to the protected constructor, which adds the GTALK uid and a display name for the
 * XMPP superclass.
 */
package com.zalrelix.eim.service.gtalk.register;

import com.zalrelix.eim.util.PropertyParser;
import com.zalrelix.eim.account.AbstractEIMRegisterAccount;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.service.xmpp.XmppProperties;
import com.zalrelix.eim.service.xmpp.register.XmppRegisterAccount;

import java.io.File;

/**
 * Google Talk account registration: XMPP in-band registration with the settings of
 * lib/gtalk.properties.
 */
public class GtalkAccountRegistration extends XmppRegisterAccount {

	/**
	 * Outside callers build one through this factory, as the constructor is protected.
	 */
	public static AbstractEIMRegisterAccount createFromFile(File configFile) {
		return new GtalkAccountRegistration(new XmppProperties(configFile));
	}

	protected GtalkAccountRegistration(PropertyParser properties) {
		super(IEIMRegisterAccount.Uid.GTALK, "Google Talk registration", properties);
	}
}
