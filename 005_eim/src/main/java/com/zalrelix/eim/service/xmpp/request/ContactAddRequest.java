package com.zalrelix.eim.service.xmpp.request;

/**
 * A roster push that adds contacts: the names of the items in the answer are reported as the
 * contacts' aliases.
 */
public class ContactAddRequest implements AuthStage {
}
