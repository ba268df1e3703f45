/*
 * Marks request packets that carry a file; the codec requires getFile to be non-null.
 */
package com.zalrelix.eim.service.packet;

import java.io.File;

public interface FilePacket extends RequestMarker {
    File getFile();
}
