package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.mailcheck;

/**
 * Hears the mail-box notices of a mail-check service (family 0x18).
 */
public interface MailCheckListener {
    void mailUpdated(MailCheckArbiter arbiter, MailUpdate update);
}
