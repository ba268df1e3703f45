package com.zalrelix.eim.model.transfer;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.session.EIMClientSession;

import java.util.Set;

/**
 * Service side of file transfers: opens the sending of files to a user.
 */
public interface TransferManager
{
    /**
     * @param uidUser the recipient
     * @param files the java.io.File objects to send
     * @return the session, not yet invited
     */
    EIMClientSession openSession(UidUser uidUser, Set files);
}
