package com.zalrelix.eim.service.oscarcore.flap.channel;

import java.io.IOException;

/**
 * Takes in flaps from its input, one at a time.
 */
public interface FlapSink {
   /**
    * Reads, decodes and dispatches the next flap.
    *
    * @return false when the input has ended
    */
   boolean processNext() throws IOException;
} // FlapSink
