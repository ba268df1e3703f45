package com.zalrelix.eim.service.oscarcore.flap.channel;

/**
 * Marks where a FLAP processor reads incoming flaps from; each processor knows its own kind.
 */
public interface FlapInputSource {
} // FlapInputSource
