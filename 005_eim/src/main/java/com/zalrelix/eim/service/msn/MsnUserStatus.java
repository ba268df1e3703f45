package com.zalrelix.eim.service.msn;

/**
 * A presence status as the MSN protocol writes it: a three-letter code and a readable label.
 */
public interface MsnUserStatus {
    String getCode();

    String getLabel();
}
