package com.zalrelix.eim.service.msn;

import java.util.Set;

/**
 * Provides user properties by type.
 */
public interface UserPropertyProvider {
    String getProperty(AliasKey property);

    Set<AliasKey> getPropertyTypes();
}
