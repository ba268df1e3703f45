/*
 * Incoming mail-box notice built through three public constructors that all route into one private
 * one, which fills in -1 for an unknown unread count and an empty list when no mails are given.
 * Unlike the other fields, the mail list can later be replaced by setInfo.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.email.EIMEmailInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mail box notice: the count of new mails, the count of unread mails (a count not known is
 * negative) and the mails known in detail.
 */
public final class EmailEvent
    extends BaseEvent
{
    private final int          newCount;
    private final int          unreadCount;
    private List<EIMEmailInfo> emails;

    public EmailEvent (final int newCount)
    {
        // Only the new count is known: the unread count becomes -1 and the mail list empty.
        this (newCount, -1, null);
    }

    public EmailEvent (final int newCount, final int unreadCount)
    {
        this (newCount, unreadCount, null);
    }

    public EmailEvent (final int newCount, final List<EIMEmailInfo> emails)
    {
        this (newCount, -1, emails);
    }

    private EmailEvent (final int newCount, final int unreadCount, final List<EIMEmailInfo> emails)
    {
        this.newCount    = newCount;
        this.unreadCount = unreadCount;
        // The list is copied, so later changes to the caller's list are not seen; null becomes an
        // empty list, and since setInfo also stores a non-null list, getEmails never returns null.
        this.emails      = null != emails ? new ArrayList<EIMEmailInfo> (emails) : new ArrayList<EIMEmailInfo> (0);
    }

    /**
     * Attaches the one mail this notice is about.
     */
    public void setInfo (final EIMEmailInfo info)
    {
        if (null == info) throw new NullPointerException ("info");
        this.emails = new ArrayList<EIMEmailInfo> (Collections.singletonList (info));
    }

    public int getNewCount ()
    {
        return this.newCount;
    }

    public int getUnreadCount ()
    {
        return this.unreadCount;
    }

    public List<EIMEmailInfo> getEmails ()
    {
        return this.emails;
    }

    @Override
    public String toString ()
    {
        return "-> Email: new=" + this.newCount +
               ", unread=" + this.unreadCount +
               ", emails=" + this.emails;
    }
}
