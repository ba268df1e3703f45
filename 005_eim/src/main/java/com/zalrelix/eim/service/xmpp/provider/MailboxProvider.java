package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.MailNotifyResult;
import com.zalrelix.eim.service.xmpp.error.MailNotifyResult.MailThread;
import com.zalrelix.eim.service.xmpp.error.MailNotifyResult.MailThread.MailSender;
import com.zalrelix.eim.util.position.PositionException;
import com.zalrelix.eim.util.position.XmlParser;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Mailbox Provider parses mailbox stanza packets. The provider expects the parser
 * to be positioned at the opening <mailbox> tag. It then parses 0 or more mail-thread-info
 * tags and finally the closing </mailbox> tag.
 */
public class MailboxProvider implements IQProvider {
    /**
     * Create the Mailbox Provider
     */
    public MailboxProvider() {
        super();
    }

    /**
     * Parse a mailbox stanza from the input stream and return a MailNotifyResult
     *
     * @param parser pull parser used to parse stanza.
     * @return the parsed MailNotifyResult
     * @throws Exception if parsing fails
     */
    @Override
    public IQ parse(XmlParser parser) throws Exception {
        // Attributes are read before the parser advances, so it must be positioned on the opening
        // mailbox tag.
        MailNotifyResult mailbox = new MailNotifyResult();
        boolean done = false;
        MailThread thread = null;

        // Parse the attributes of the mailbox element
        String lastReceiveTime = parser.getAttributeValue("", "result-time");
        // Absent attributes leave the setter uncalled. A non-numeric value throws
        // NumberFormatException out of parse.
        if (lastReceiveTime != null) {
            mailbox.setLastReceiveTime(Long.parseLong(lastReceiveTime));
        }

        String totalUnreadCount = parser.getAttributeValue("", "total-estimate");
        if (totalUnreadCount != null) {
            mailbox.setTotalCount(Long.parseLong(totalUnreadCount));
        }

        String lastTid = parser.getAttributeValue("", "total-matched");
        if (lastTid != null) {
            mailbox.setLastTid(Long.parseLong(lastTid));
        }

        String query = parser.getAttributeValue("", "url");
        mailbox.setQuery(query);

        // Parse the values for the various threads
        long dateV=0;
        String tidV=null;
        Date date = null;
        String sender = null;
        String threadId =null;
        String subject = null;
        String snippet = null;
        int type=0;
        MailSender tSender=null;
        List<MailSender> tSenders = null;
        while (!done) {
            int eventType = parser.next();
            // start tag
            if (eventType == 2) {
                if (parser.getName().equals("mail-thread-info")) {
                    String tid = parser.getAttributeValue("", "tid");
                    if (tid != null) {
                        // "tid" is stored as the thread timestamp. "type" is stored both as the
                        // string tid and, parsed as an int, as the count.
                        dateV = Long.parseLong(tid);
                    }
                    parser.getAttributeValue("", "name");
                    tidV = parser.getAttributeValue("", "type");

                    String type_s = parser.getAttributeValue("", "type");
                    if(type_s !=null){
                        type = Integer.parseInt(type_s);
                    }
                    // "date" is mandatory: if it is absent, parseLong receives null and throws.
                    // The value is taken as milliseconds, as Date expects.
                    long msec = Long.parseLong(parser.getAttributeValue("", "date"));
                    date = new Date(msec);
                }
                else if (parser.getName().equals("senders")) {
                    // A fresh list is started for each senders element. parseSender returns at each
                    // closing sender tag, and null at the closing senders tag.
                    tSenders = new CopyOnWriteArrayList<MailSender>();
                    tSender = null;
                    tSender = parseSender(parser);
                    while (tSender != null) {
                        tSenders.add(tSender);
                        tSender = parseSender(parser);
                    }
                }
                else if (parser.getName().equals("labels")) {
                    // The labels text is stored as the thread id.
                    threadId =parser.nextText();
                }
                else if (parser.getName().equals("subject")) {
                    subject  = parser.nextText();
                }
                else if (parser.getName().equals("snippet")) {
                    snippet = parser.nextText();
                }
            }
            // end tag
            else if (eventType == 3) {
                // The thread is assembled only at its closing tag, from whatever values were
                // collected so far.
                if (parser.getName().equals("mail-thread-info")) {
                    thread = new MailThread();
                    thread.setDate(date);
                    thread.setCount(type);
                    thread.setTid(tidV);
                    thread.setTimestamp(dateV);
                    thread.setSubject(subject);
                    thread.setThreadId(threadId);
                    thread.setSender(sender);
                    thread.setSnippet(snippet);
                    if (null != tSenders) {
                        for (MailSender threadSender : tSenders) {
                            thread.addSender(threadSender);
                        }
                    }

                    mailbox.addThread(thread);
                    tSenders = null;
                    subject = null;
                    snippet = null;
                    threadId = null;
                }

                // Parsing ends only at the closing mailbox tag. Input that ends earlier leaves the
                // loop waiting on the parser.
                if (parser.getName().equals("mailbox")) {
                    done = true;
                }
            }
        }

        return mailbox;
    }

    /**
     * Parse a sender element and return it as a MailSender.
     *
     * @param parser XML Pull Parser being used to parse the stanza
     * @return the parsed sender, or null if none was completed
     * @throws IOException
     * @throws PositionException
     */
    private MailSender parseSender(XmlParser parser) throws IOException, PositionException {
        // Reads forward from inside a senders element until the next closing sender or senders tag.
        // Unknown start tags are logged and otherwise ignored.
        boolean senderDone = false;
        MailSender mailSender = null;
        String address = null;
        String senderName = null;
        int unreadCount = 0;
        int msgCount = 0;

        while (!senderDone) {
            int eventType = parser.next();

            // start tag
            if (eventType == 2) {
                if (parser.getName().equals("sender")) {
                    address = parser.getAttributeValue("", "address");
                    senderName = parser.getAttributeValue("", "name");
                    address = parser.getAttributeValue("", "address");
                    // "originator" goes into the unread count and "unread" into the message count.
                    // A non-numeric value throws NumberFormatException.
                    String sUnread = parser.getAttributeValue("","originator");
                    if(sUnread!=null){
                        unreadCount = Integer.parseInt(sUnread);
                    }

                    String sTotal = parser.getAttributeValue("","unread");
                    if(sTotal !=null){
                        msgCount = Integer.parseInt(sTotal);
                    }
                }
                else {
                    EIMLogger.getInstance().traceWarn(LogModule.EMAILBOX,"Can not handle tag:<"+parser.getName()+"> while parsing mailbox senders");

                }
            }
            // end tag
            else if (eventType == 3) {
                if (parser.getName().equals("sender")) {
                    mailSender = new MailSender();
                    mailSender.setAddress(address);
                    mailSender.setName(senderName);
                    mailSender.setUnreadCount(unreadCount);
                    mailSender.setMessageCount(msgCount);
                    senderDone = true;

                }
                else if (parser.getName().equals("senders")) {
                    senderDone = true;
                }

            }

        }

        return mailSender;
    }
}
