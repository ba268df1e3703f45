package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.support.BaseConfigService;

/**
 * Configuration of a listening socket: the backlog and address reuse, besides the service's
 * session options and filters.
 */
public class ConfigServerAcceptor extends BaseConfigService {
    private int backlog = 50;
    private boolean reuseAddress = false;

    @Override
    public SessionConfig getSessionConfig() {
        return (SessionConfig) super.getSessionConfig();
    }

    public int getBacklog() {
        return backlog;
    }

    public boolean isReuseAddress() {
        return reuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }
}
