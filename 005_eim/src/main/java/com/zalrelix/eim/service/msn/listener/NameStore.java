package com.zalrelix.eim.service.msn.listener;

/**
 * The signed-in user's own friendly name.
 */
public interface NameStore {
    void setName(String name);
}
