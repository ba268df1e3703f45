package com.zalrelix.eim.model;

import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Listener for EIM events.
 */
public interface NetworkListener
{


    /**
     * The method invoked in response to an event.
     */
    public void onEvent (Action actEvent)
    throws EIMExceptionNet;

} // End of NetworkListener interface
