package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.msn.MsnUserPropertyType;

import java.util.Set;

/**
 * Provides user properties by type.
 */
public interface UserPropertyProvider {
    /**
     * Values are read by UserProperty, while the available types come back as MsnUserPropertyType.
     */
    String getProperty(UserProperty property);

    Set<MsnUserPropertyType> getPropertyTypes();
}
