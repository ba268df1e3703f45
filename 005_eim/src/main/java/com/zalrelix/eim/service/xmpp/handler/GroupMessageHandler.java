/*
 * Turns incoming groupchat stanzas into conference message events for the connection's listeners.
 * onPacket filters what arrives: packets that are not messages, and messages carrying an error,
 * are logged and dropped. Of the rest, only groupchat messages go on to handleGroupMessage. That
 * method splits the sender address into room and nickname, prefers an XHTML body over plain text,
 * and reads a delay stamp when one is present. It wraps all of this in a ConferenceMessageEvent
 * and passes it to notifyListeners on the connection.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.conference.ConferenceMessageEvent;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.xmpp.XmppClient;

import java.util.Date;

/**
 * Handler for group message;
 */
public class GroupMessageHandler implements PacketListener 
{
    private static final EIMLogger log = EIMLogger.getInstance();
    /**
     * Read once when the class loads, so a log level change made after that does not switch the
     * dump of received messages on or off.
     */
    private static final boolean debugEnabled = log.canLogInfo(LogModule.XMPP_PACKET);

    private final XmppClient connection;

    public GroupMessageHandler(XmppClient connection)
    {
        this.connection = connection;
    }

    public void onPacket(Stanza packet)
    {
        if (packet instanceof Message)
        {
            Message msg = (Message) packet;
            if (debugEnabled)
                logInfo(" Receive message:\n " + msg.toXml());

            // Error stanzas produce no event; they are only logged and handling stops here.
            if (msg.getError() != null)
            {
                logError("Error message is received=" + msg.getError(), null);
                return;
            }

            // Messages of any other type are dropped with no log entry.
            if (msg.getType() == Message.MessageType.groupchat)
                handleGroupMessage(msg);
        }
        else
        {
            logError("Unhandled packet " + packet, null);
        }
    }

    /**
     * Handle group message
     * 
     * @param m - message
     */
    private void handleGroupMessage(Message m)
    {
        String from = m.getFrom();
        String[] senderParts = from.split("/");
        if ((senderParts == null) || (senderParts.length != 2))
        {
            logError("can not handle the message from=" + m.toXml() + "\nfrom " + from, null);
            return;
        }

        String room = senderParts[0];
        String sender = senderParts[1];

        String format = "plain";
        String body = m.getBody();
        
        // Only the first XHTML body is used, and format switches to "html" so the message text is
        // marked as markup.
        XhtmlExtension xhtmlExtension = (XhtmlExtension) m.getExtension("http://jabber.org/protocol/xhtml-im");
        if ((xhtmlExtension != null) && xhtmlExtension.getBodies().hasNext())
        {
            // we have XHTML version, use it instead of plaintext
            body = xhtmlExtension.getBodies().next();
            format = "html";
        }
                
        DelayExtension receiptExtension = (DelayExtension) m.getExtension("jabber:x:delay");
        boolean isDelayed = (receiptExtension != null);
        // delayDate stays null when there is no delay extension; otherwise it is whatever
        // DateParser makes of the stamp attribute.
        Date delayDate = null;
        if (isDelayed) 
        {
            String dateStr = receiptExtension.getAttribute("stamp");
            delayDate = DateParser.parseDate(dateStr);
        }
        
        StatusMessage msgText = new StatusMessage(body, delayDate, format);
        ConferenceUid conference = new ConferenceUid(room);
        // The conference is keyed by the bare room address, while the participant is created from
        // the nickname alone.
        UidUser participant = this.connection.getFactory().createUidUser(sender);
        ConferenceMessageEvent msgMessage = new ConferenceMessageEvent(conference, msgText, participant);
        this.connection.notifyListeners(msgMessage);
    }

    private void logInfo(String msg)
    {
        log.traceInfo(LogModule.XMPP_GTC, DbgEx.toString(this) + msg);
    }

    private void logError(String msg, Throwable e)
    {
        log.traceWarnWithError(LogModule.XMPP_GTC, DbgEx.toString(this) + msg, e);
    }
}
