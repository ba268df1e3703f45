package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.authorization;

/**
 * Why a buddy's authorization is asked about: it is already on the list, or it is being added.
 */
public enum AuthorizationCategory {
    LISTED_BUDDY,
    ADDED_BUDDY
}
