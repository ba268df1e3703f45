package com.zalrelix.eim.service.oscarcore.flap.channel;

/**
 * Where a FLAP processor met an error.
 */
public enum FlapErrorType {
   /** A received flap could not be read or resolved. */
   READ_ERROR,
   /** An outgoing flap could not be built. */
   SEND_ERROR,
   /** A built flap could not be written to the connection. */
   WRITE_ERROR,
   /** A packet listener threw. */
   LISTENER_ERROR
} // FlapErrorType
