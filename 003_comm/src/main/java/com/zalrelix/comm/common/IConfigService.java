package com.zalrelix.comm.common;

/**
 * Configuration of a service: the session configuration, the builder for the filter chain
 * and the thread model.
 */
public interface IConfigService extends Cloneable {

    	IConfigSession getSessionConfig();

    	
    	FilterChainBuilder getFilterChainBuilder();

        void setFilterChainBuilder(FilterChainBuilder filterChainBuilder);

        FilterChain getFilterChain();

        ThreadModel getThreadModel();

        void setThreadModel(ThreadModel threadModel);

        /**
         * Declared here so callers can copy a configuration; Cloneable alone leaves Object.clone
         * protected.
         */
        Object clone() throws CloneNotSupportedException;

	
}
