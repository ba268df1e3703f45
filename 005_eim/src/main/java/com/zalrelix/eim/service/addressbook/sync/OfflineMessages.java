package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The offline messages waiting for the user, as the Mail-Data of a notification lists them:
 * {@code <MD><M><E>sender</E><I>id</I><N>name</N><RT>time</RT>...</M>...</MD>}. Reading the
 * messages themselves takes the Passport-authenticated offline message service, which the client
 * does not have; the list is read and logged.
 */
public class OfflineMessages {

    private final MsnSession session;
    private final List<String[]> messages = new ArrayList<String[]>();

    public OfflineMessages(MsnSession session) {
        this.session = session;
    }

    /**
     * Reads the metadata. Each message gives its sender address, id and received time. Null or
     * unreadable metadata is logged and gives no message.
     */
    public void onMetadataResponse(String mailData) {
        messages.clear();
        if (mailData == null) {
            return;
        }
        try {
            Document document = XmlUtils.parseString(mailData);
            NodeList entries = document.getDocumentElement().getElementsByTagName("M");
            for (int i = 0; i < entries.getLength(); i++) {
                Node entry = entries.item(i);
                if (entry instanceof Element) {
                    messages.add(new String[] {text((Element) entry, "E"), text((Element) entry, "I"),
                            text((Element) entry, "RT")});
                }
            }
        } catch (Exception e) {
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MSN, "Unreadable offline message data: " + e);
            return;
        }
        for (String[] message : messages) {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "Offline message " + message[1] + " from "
                    + message[0] + " at " + message[2] + " on " + session.getRemoteAddress());
        }
    }

    private static String text(Element entry, String tag) {
        Element child = XmlUtils.getChildElement(entry, tag);
        return child == null ? null : XmlUtils.getElementText(child);
    }
}
