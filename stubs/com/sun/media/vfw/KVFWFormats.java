/*
 * Stand-in for com.sun.media.vfw.KVFWFormats of the JMF build with DirectShow capture, which
 * javax.media:jmf:2.1.1e lacks: the template of formats that device detection accepts.
 */
package com.sun.media.vfw;

import java.util.List;

public interface KVFWFormats {
    /**
     * @return the formats accepted for the device of the protocol, null to accept all of them
     */
    List<BitMapInfo> getFormats(String protocol, String deviceName);
}
