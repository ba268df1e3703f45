package com.zalrelix.eim.service.msn;

/**
 * How the client reaches the network: directly, when the server sees the address the client
 * has, or relayed through a translating router.
 */
public final class StatusMessage {
    public static final StatusMessage DIRECT = new StatusMessage("Direct");
    public static final StatusMessage RELAYED = new StatusMessage("Relayed");

    private final String name;

    private StatusMessage(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
