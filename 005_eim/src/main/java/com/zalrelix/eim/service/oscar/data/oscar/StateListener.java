package com.zalrelix.eim.service.oscar.data.oscar;

/**
 * Told of every change of the state of an OSCAR session.
 */
public interface StateListener {
    void stateChanged(StateEvent event);
}
