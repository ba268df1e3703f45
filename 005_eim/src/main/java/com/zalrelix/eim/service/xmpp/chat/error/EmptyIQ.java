package com.zalrelix.eim.service.xmpp.chat.error;

import com.zalrelix.eim.service.xmpp.error.IQ;

/**
 * An iq whose child element carries nothing to keep, e.g. the "new-mail" notification: it is
 * written without child element.
 */
public class EmptyIQ extends IQ {

	@Override
	public String getChildElementXML() {
		return null;
	}
}
