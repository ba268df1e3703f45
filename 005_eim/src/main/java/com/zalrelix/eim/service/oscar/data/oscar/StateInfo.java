package com.zalrelix.eim.service.oscar.data.oscar;

/**
 * What goes with a state change of a session: why it failed or ended, or nothing special.
 */
public interface StateInfo {
}
