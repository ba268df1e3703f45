package com.zalrelix.eim.service.xmpp.chat;

/**
 * A group of the roster, known by its name.
 */
public class ContactGroup {
	private final String name;

	ContactGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
