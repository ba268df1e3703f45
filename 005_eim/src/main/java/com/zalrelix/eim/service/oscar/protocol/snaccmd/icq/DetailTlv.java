package com.zalrelix.eim.service.oscar.protocol.snaccmd.icq;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One entry of a user's details as written in a details update.
 */
public interface DetailTlv {
    void write(OutputStream out) throws IOException;
}
