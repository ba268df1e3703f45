package com.zalrelix.eim.service.msn.client;

import com.zalrelix.eim.service.msn.StatusMessage;

/**
 * The client's address as its own socket has it (local) and as the server reports it in the
 * profile (remote), and the connection type that follows from comparing them.
 */
public class ClientInfo {

    private final String localIp;
    private final int localPort;
    private String clientIp;
    private int clientPort = -1;
    private StatusMessage status;

    public ClientInfo(String localIp, int localPort) {
        this.localIp = localIp;
        this.localPort = localPort;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * The address the server saw the client connect from.
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public String getRemoteIp() {
        return clientIp;
    }

    public int getRemotePort() {
        return clientPort;
    }

    public void setStatus(StatusMessage status) {
        this.status = status;
    }

    public StatusMessage getStatus() {
        return status;
    }
}
