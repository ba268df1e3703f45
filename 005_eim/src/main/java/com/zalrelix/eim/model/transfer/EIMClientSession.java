package com.zalrelix.eim.model.transfer;

/**
 * Outgoing file transfer session of a service.
 */
public interface EIMClientSession extends com.zalrelix.eim.model.session.EIMClientSession
{
}
