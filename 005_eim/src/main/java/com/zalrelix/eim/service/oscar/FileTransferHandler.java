/*
 * Callback for file-transfer notices, keyed by contact and file uid; the detail form also carries
 * an error text.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

interface FileTransferHandler {

    void onEvent(ScreenName contact, String fileUid);

    void onEventDetail(ScreenName contact, String fileUid, String error);
}
