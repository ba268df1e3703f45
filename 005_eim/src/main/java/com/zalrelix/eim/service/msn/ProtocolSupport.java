package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;

/**
 * The services whose users an MSN account can have as contacts: MSN itself, Yahoo! (through
 * interoperability) and Live Communications Server.
 */
final class ProtocolSupport {

    private ProtocolSupport() {
    }

    static boolean isSupported(EIMUidService service) {
        return service == EIMUidService.MSN || service == EIMUidService.YIM || service == EIMUidService.LCS;
    }
}
