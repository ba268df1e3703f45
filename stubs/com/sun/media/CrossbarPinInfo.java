/*
 * Stand-in for com.sun.media.CrossbarPinInfo of the JMF build with DirectShow capture, which
 * javax.media:jmf:2.1.1e lacks: the description of one pin of a video crossbar.
 */
package com.sun.media;

public class CrossbarPinInfo {
    /** The pin paired with this one on the other side of the crossbar. */
    public int relatedPinNo = -1;
    /** The physical connector type, e.g. "VideoComposite". */
    public String pinType;
    /** The pin this one is routed to, -1 if none. */
    public int routedToPinNo = -1;
    public boolean isVideo;

    public String toString() {
        return pinType + " (related " + relatedPinNo + ", routed to " + routedToPinNo + ")";
    }
}
