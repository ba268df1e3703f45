package com.zalrelix.eim.service.facebook2;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.RosterLoadTask;
import com.zalrelix.eim.service.xmpp.task.AsyncTask;
import com.zalrelix.eim.service.xmpp.task.TaskListener;

/**
 * Highlevel asynchronous task, which made of steps:
 * <ul><li>Update the roster</li></ul>
 */
public class ConnectionTask extends AsyncTask {

    /** The state. */
    private final AddressBookModel state;
    
    /** The factory . */
    private final IEIMFactoryObject factory;
    
    /**
     * Instantiates a new connection task.
     *
     * @param listener the listener
     * @param factory the factory
     * @param connection the connection
     */
    public ConnectionTask(final TaskListener listener, final IEIMFactoryObject factory, final AbstractXmppConnection connection) {
        super(listener,connection);
        this.factory = factory;
        // A fresh, empty model for each task; getState later returns this same instance.
        state = new AddressBookModel();
        final RosterLoadTask rst = new RosterLoadTask(this,connection,state,factory);
        // The roster step is started from inside the constructor, so factory and state must be
        // assigned before this call.
        execute(rst);
    }
    
    /**
     * Gets the state.
     *
     * @return the state
     */
    public AddressBookModel getState() {
        return state;
    }

}
