package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.msn.command.BaseCommand;

/**
 * Pairs an availability flag with the command it concerns.
 */
public interface Availability {
    boolean isAvailable();

    BaseCommand getListType();
}
