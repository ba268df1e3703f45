package com.zalrelix.eim.service.msn.error;

import com.zalrelix.eim.service.msn.RequestQueue;

import java.util.Arrays;

/**
 * Thrown when a command is built for protocol versions that do not know it.
 */
public class UnsupportedQueueException extends IllegalStateException {

    public UnsupportedQueueException(RequestQueue[] queues) {
        super("Unsupported by " + Arrays.toString(queues));
    }
}
