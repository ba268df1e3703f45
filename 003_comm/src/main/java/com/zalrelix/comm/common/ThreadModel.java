package com.zalrelix.comm.common;

/**
 * Implement threading policy for I/O events.
 */
public interface ThreadModel extends FilterChainBuilder {
    /**
     * This shared instance adds nothing to the chain, so no threading filter is installed.
     */
    ThreadModel NO_OP = new ThreadModel() {
        public void buildFilterChain(IChainFilter chain) throws Exception {
            // nothing to do.
        }
    };
}
