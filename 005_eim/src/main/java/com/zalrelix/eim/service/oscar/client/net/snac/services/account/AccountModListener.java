package com.zalrelix.eim.service.oscar.client.net.snac.services.account;

/**
 * Told how a change of the account's screen-name format ended.
 */
public interface AccountModListener {
    /**
     * @param format  the format the server confirmed, or the one asked for when it failed
     * @param success false when the server refused the change
     */
    void onFormatChanged(AccountModRequest request, String format, boolean success);
}
