package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;

final class XmppUidFactory extends EIMObjectFactory {
	private String conferenceServiceName = null;
	private String domain = null;
	
	/**
	 * Only the first call made while the domain is still null takes effect; later calls are
	 * ignored.
	 */
	void initDomain(String _domain) {
		if (domain == null)
			domain = _domain;
	}
	
	/**
	 * Sets the conference service name once; afterwards it is only replaced when switching
	 * from an irc service name to a non-irc one, otherwise the request is logged.
	 */
	void setConferenceService(String service){
		if(conferenceServiceName == null){
			conferenceServiceName = service;
		} else if((conferenceServiceName.contains("irc") || conferenceServiceName.contains("IRC")) && !(service.contains("irc") || service.contains("IRC"))){
			conferenceServiceName = service;
		} else {
			EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.XMPP_GTC, "The conference service name is already set to:"+this.conferenceServiceName+", but new request is :"+service);
		}
	}
	

	@Override
    public ConferenceUid createUidConference(String name) {
		return super.createUidConference(name);
    }

	/**
	 * Creates a conference ID in the conference service domain
	 * (conference.&lt;domain&gt; unless a service name was set).
	 */
	@Override
    public ConferenceUid createUidConference() {
		final ConferenceUid base = super.createUidConference();
		String conference;	
		if (conferenceServiceName == null) {
			 conference = "conference." + domain;
		} else {
			conference = conferenceServiceName;
		}
		return new ConferenceUid(base.getName() + "@" + conference);
    }

	@Override
    public UidUser createUidUser(String name) {
		String[] elems = name.split("/");
		return super.createUidUser(elems[0]);
    }

	/**
	 * This implementation checks if the given group name is the default group.
	 */
	@Override
    public UidGroup createGroup(String name, String groupId) {
		validateString(name, 3);
		// A name equal to the default group's name returns the shared DEFAULT instance instead of
		// a new group.
		return (XmppGroup.DEFAULT.getName().equals(name)) ? XmppGroup.DEFAULT : new XmppGroup(name);
    }

	@Override
    public UidGroup getDefaultUidGroup() {
	    return XmppGroup.DEFAULT;
    }
}
