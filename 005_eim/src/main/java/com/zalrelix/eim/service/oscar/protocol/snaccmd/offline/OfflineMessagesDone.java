package com.zalrelix.eim.service.oscar.protocol.snaccmd.offline;

import com.zalrelix.eim.model.event.Command;

/**
 * The server has sent every offline message; dropped tells that some did not fit and were lost.
 */
public final class OfflineMessagesDone extends Command {
    private final boolean dropped;

    public OfflineMessagesDone(final boolean dropped) {
        this.dropped = dropped;
    }

    @Override
    public String toString() {
        return "OfflineMessagesDone: dropped=" + dropped;
    }
}
