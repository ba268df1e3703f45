package com.zalrelix.comm;

/**
 * Marker interface without members.
 */
public interface Marker {
}
