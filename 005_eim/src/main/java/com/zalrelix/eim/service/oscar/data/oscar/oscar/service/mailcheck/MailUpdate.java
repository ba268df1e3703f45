/*
 * Holds one mail-box notice, either an unread count or the sender and subject of one mail. The
 * details flag tells the two apart, and toString uses it to pick what to print.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck;

/**
 * A mail-box notice: either the count of unread mails, or the details (sender, subject) of one new
 * mail.
 */
public final class MailUpdate {
    private final int count;
    private final String sender;
    private final String subject;
    private final boolean details;

    private MailUpdate(final int count, final String sender, final String subject, final boolean details) {
        this.count = count;
        this.sender = sender;
        this.subject = subject;
        this.details = details;
    }

    /**
     * Builds a count notice: sender and subject are null and hasDetails is false, so toString
     * prints for example "MailUpdate{count=3}".
     */
    public static MailUpdate ofCount(final int count) {
        return new MailUpdate(count, null, null, false);
    }

    public boolean hasDetails() {
        return details;
    }

    public int getCount() {
        return count;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        return details ? "MailUpdate{from=" + sender + ", subject=" + subject + '}' : "MailUpdate{count=" + count + '}';
    }
}
