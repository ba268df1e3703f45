/*
 * Builds an outgoing ADL request whose XML payload names one contact and its list membership.
 * setList records the values in fields and also writes the payload, while setRawPayload replaces
 * the payload without touching those fields. The getters therefore report the last setList call
 * even after a raw payload has been set.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.ContactListType;
import com.zalrelix.eim.service.msn.EmailDomains;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AddListCommand extends ParamCommand {

    private int listNumber;
    private String listName;
    private String listSubName;
    private int listType;
    private String listData;

    public AddListCommand(RequestQueue queue) {
        super(queue);
        listNumber = 0;
        listName = null;
        listSubName = null;
        listType = 0;
        listData = null;
        setCommandName("ADL");
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    /**
     * The PENDING and REVERSE bits are cleared from listNumber first, and if no other bit remains
     * an IllegalArgumentException is thrown before any field changes. For example, a listNumber
     * made only of those two bits masks to 0 and is refused; otherwise both the stored field and
     * the payload hold the masked value.
     */
    public void setList(
            String listName, int listNumber, int listType,
            String listData, String listSubName) {
        int mask = ContactListType.PENDING.getValue() | ContactListType.REVERSE.getValue();
        listNumber = listNumber & ~mask;
        if (0 == listNumber) {
            throw new IllegalArgumentException("listNumber");
        }
        this.listName = listName;
        this.listNumber = listNumber;
        this.listType = listType;
        this.listData = listData;
        this.listSubName = listSubName;

        // The payload takes the form <ml l="1"><d n="domain"><c n="local" l="listNumber"
        // t="listType" /></d></ml>, with listName split into domain and local part. listData and
        // listSubName are kept in fields only.
        StringBuilder builder = new StringBuilder();
        builder.append("<").append("ml").append(" ");
        builder.append("l").append("=");
        builder.append("\"").append("1").append("\"").append(">");
        builder.append("<").append("d").append(" ");
        builder.append("n").append("=");
        builder.append("\"");
        builder.append(EmailDomains.getDomain(listName));
        builder.append("\"").append(">");
        builder.append("<").append("c").append(" ");
        builder.append("n").append("=");
        builder.append("\"");
        builder.append(EmailDomains.getLocalPart(listName));
        builder.append("\"").append(" ");
        builder.append("l").append("=");
        builder.append("\"");
        builder.append(listNumber);
        builder.append("\"").append(" ");
        builder.append("t").append("=");
        builder.append("\"");
        builder.append(listType);
        builder.append("\"").append(" ").append("/>");
        builder.append("</").append("d").append(">");
        builder.append("</").append("ml").append(">");
        setPayload(builder.toString());
    }

    public void setRawPayload(String payload) {
        setPayload(payload);
    }

    public int getListNumber() {
        return listNumber;
    }

    public String getListName() {
        return listName;
    }

    public String getListSubName() {
        return listSubName;
    }

    public int getListType() {
        return listType;
    }

    public String getListData() {
        return listData;
    }
}
