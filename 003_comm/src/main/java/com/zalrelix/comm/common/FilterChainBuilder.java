package com.zalrelix.comm.common;

/**
 * Puts filters into the chain of a new session.
 */
public interface FilterChainBuilder {
    void buildFilterChain(IChainFilter chain) throws Exception;

    default void apply(IChainFilter chain) throws Exception {
        buildFilterChain(chain);
    }
}
