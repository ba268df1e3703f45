/*
 * Provides one shared default group, built with super(false, null), and named groups over
 * UidGroup.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.model.UidGroup;

final class XmppGroup extends UidGroup {

	static final XmppGroup DEFAULT = new XmppGroup();

	private XmppGroup() {
	    super(false, null);
    }
	
	public XmppGroup(String name) {
	    super(name);
    }

}
