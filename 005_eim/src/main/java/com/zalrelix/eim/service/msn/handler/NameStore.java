package com.zalrelix.eim.service.msn.handler;

import com.zalrelix.eim.service.msn.PermissionFlags;

/**
 * The signed-in user's own friendly name, capability flags and aliases.
 */
public interface NameStore {
    String getName();

    void setName(String name);

    void setFlags(PermissionFlags flags);

    AliasStore getAliasStore();
}
