package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck;

/**
 * A source of mail-box notices that listeners register with.
 */
public interface MailCheckArbiter {
    void addListener(MailCheckListener listener);

    void removeListener(MailCheckListener listener);
}
