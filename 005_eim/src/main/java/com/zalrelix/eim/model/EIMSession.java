package com.zalrelix.eim.model;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.transfer.TransferManager;

/**
 * Defines an IM session.
 */
public interface EIMSession extends NetworkListener, SessionBase, TransferManager {


    /**
     * Takes an UpdateListener, the same type removeStatusListener accepts. Network events arrive
     * separately through the inherited onEvent.
     */
    public void deliver(UpdateListener recipient);


    /**
     * Removes the appointed <CODE>statusListener</CODE>.
     */
    public void removeStatusListener(UpdateListener statusListener);


    /**
     * Gets the instance of the factory according to the specific service used.
     */
    public IEIMFactoryObject getFactory();


    /**
     * Get the roster of this session.
     */
    public ContactDataSource getRoster();


    /**
     * Get the capabilities of this session.
     */
    public IEIMCaps getCaps();


    /**
     * Set the listener of this session.
     */
    public void setSessionListener(ContactRepository recipient);

} // End of EIMSession interface
