package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.EmailDomains;
import com.zalrelix.eim.service.msn.MsnListType;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.UserAddress;
import com.zalrelix.eim.service.msn.command.ParamCommand;

/**
 * Takes a contact off one of the server lists (RML, MSNP13 and later), the counterpart of ADL:
 * the payload is shaped <ml><d n="domain"><c n="local" l="list" t="type" /></d></ml>.
 */
public class UserRoleRequest extends ParamCommand {

    public UserRoleRequest(RequestQueue queue) {
        super(queue);
        setCommandName("RML");
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    /**
     * The list is the model list of the contact's entry: main, permit or deny.
     */
    public void configure(ContactListType listType, UidUser uid) {
        MsnListType list = ProtocolMapper.toIgnoredList(listType);
        if (null == list) {
            throw new IllegalArgumentException(String.valueOf(listType));
        }
        UserAddress address = (UserAddress) uid;
        String account = address.getLowerUid();
        StringBuilder builder = new StringBuilder();
        builder.append("<ml><d n=\"").append(EmailDomains.getDomain(account)).append("\">");
        builder.append("<c n=\"").append(EmailDomains.getLocalPart(account)).append("\" l=\"").append(list.getValue());
        builder.append("\" t=\"").append(ProtocolMapper.typeFromService(address.getProtocol())).append("\" />");
        builder.append("</d></ml>");
        setPayload(builder.toString());
    }
}
