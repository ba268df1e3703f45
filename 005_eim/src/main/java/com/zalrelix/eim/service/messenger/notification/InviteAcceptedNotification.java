package com.zalrelix.eim.service.messenger.notification;

/**
 * The number of unread mails in the inbox and in the other folders.
 */
public final class InviteAcceptedNotification {

    private final Integer inboxCount;
    private final Integer foldersCount;

    public InviteAcceptedNotification(Integer inboxCount, Integer foldersCount) {
        this.inboxCount = inboxCount;
        this.foldersCount = foldersCount;
    }

    public Integer getInboxCount() {
        return inboxCount;
    }

    public Integer getFoldersCount() {
        return foldersCount;
    }
}
