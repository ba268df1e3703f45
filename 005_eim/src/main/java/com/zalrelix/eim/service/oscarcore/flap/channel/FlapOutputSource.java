package com.zalrelix.eim.service.oscarcore.flap.channel;

/**
 * Marks where a FLAP processor writes outgoing flaps to; each processor knows its own kind.
 */
public interface FlapOutputSource {
} // FlapOutputSource
