package com.zalrelix.eim;

/**
 * Something that belongs to one messaging service.
 */
public interface IEIMUidService {

    /**
     * @return the id of the service (protocol) this belongs to.
     */
    int getProtocol();
}
