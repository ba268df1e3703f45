package com.zalrelix.eim.model;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Connection of an IM session to its service.
 */
public interface SessionBase
{
    /**
     * Starts connecting; the session reports the outcome with a connection state event.
     */
    public void connect(IPropertiesConnection connection) throws EIMExceptionNet;

    public void disconnect() throws EIMExceptionNet;

    /**
     * @return the connection properties the service uses by default.
     */
    public PropertiesConnection getPropertiesConnection();
}
