package com.zalrelix.eim.service.msn.handler;

import com.zalrelix.eim.service.msn.AliasKey;

/**
 * The user's own properties (phone numbers, nickname) as the server keeps them.
 */
public interface AliasStore {
    void setAlias(AliasKey key, String value);

    void clearAlias(AliasKey key);
}
