package com.zalrelix.comm.util;

import com.zalrelix.comm.common.ISession;

/**
 * Told of each session an {@link LruMap} drops.
 */
public interface EvictionListener {
    void evict(ISession object);
}
