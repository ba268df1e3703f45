package com.zalrelix.eim.util.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers of the exception classes.
 */
final class IncomingPacket {

    private IncomingPacket() {
    }

    /**
     * @return a new list with the same elements, so later changes to either list stay apart.
     */
    static <T> List<T> copyList(List<T> list) {
        return new ArrayList<T>(list);
    }
}
