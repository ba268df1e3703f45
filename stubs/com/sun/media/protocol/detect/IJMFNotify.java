/*
 * Stand-in for com.sun.media.protocol.detect.IJMFNotify of the JMF build with DirectShow capture,
 * which javax.media:jmf:2.1.1e lacks: the listener that device detection reports to.
 */
package com.sun.media.protocol.detect;

public interface IJMFNotify {

    /** Event and media type ids of the reports. */
    enum Uid {
        CDeviceFound, CFormatSupported, Video
    }

    /** A device of the given media type was found under the given name. */
    void logEvent(Uid event, Uid mediaType, String name);

    /** An event about an object, e.g. a format a device supports. */
    void logEvent(Uid event, Object data);

    /** Shifts the indent of the following reports by delta levels. */
    void changeIndent(int delta);
}
