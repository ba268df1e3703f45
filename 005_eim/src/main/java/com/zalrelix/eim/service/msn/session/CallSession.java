package com.zalrelix.eim.service.msn.session;

import com.zalrelix.eim.service.msn.handler.CountHandler;

/**
 * A switchboard session that a CAL command invites a contact into; the server's answer sets its
 * member count.
 */
public interface CallSession extends CountHandler {
}
