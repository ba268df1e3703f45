/*
 * Drives the connect and disconnect life cycle of the one external messaging client held by the
 * owner. connect and disconnect each start a background task that takes this object's monitor. The
 * task decides from the volatile connecting flag and the client's online state whether to answer
 * at once or to run manageConnect or manageDisconnect, and reports to an optional listener. A
 * connect sets up and opens the client's properties connection, then polls the online state in 500
 * ms slices for up to 20000 ms. connectionLost and endReconnect clear connecting to cut that wait
 * short, and connectionLost may start a reconnector unless the close was on purpose or caused by a
 * log-in elsewhere.
 */
package qnext.peernode.message.external;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.events.ProtocolEvent;

/***
 * External client connection management.
 */
public final class ExternalClientConnect {
    /**
     * toTRACE flag.
     */
    protected static final boolean toTRACE = false;


    /**
     * Connection state: CONNECTED
     */
    protected static final int CONNECTED = 0;

    /**
     * Connection state: NOT_CONNECTED
     */
    protected static final int NOT_CONNECTED = 1;

    /**
     * Connection state: CONNECTING
     */
    protected static final int CONNECTING = 2;


    /**
     * The time slice
     */
    private static final int TIME_SLICE = 500;

    /**
     * The time out
     */
    private static final int TIME_OUT = 20000;

    /**
     * The avatar set delay
     */
    private static final int AVATAR_SET_DELAY = 30000;


    /**
     * The client owner
     */
    private ExternalClient owner;

    /**
     * The connecting flag
     */
    private volatile boolean connecting = false;

    /**
     * The reconnector
     */
    private ExternalClientReconnector reconnector = null;


    /***
     * Constructs the ExternalClientConnect.
     * @param client The client.
     */
    protected ExternalClientConnect(ExternalClient client) {
        // The owner supplies the client, API, manager, node and description that every other
        // method reads; it is not checked for null.
        owner = client;
    }


    /***
     * Returns the current connection state (CONNECTED, NOT_CONNECTED, etc.)
     * @return The connection
     */
    protected int isConnected() {
        // CONNECTING wins over the online test, so a client that is already online but still
        // inside manageConnect reports CONNECTING until that method's finally block clears the
        // flag.
        if (connecting)
            return CONNECTING;
        return (owner.isOnline()) ? CONNECTED : NOT_CONNECTED;
    }

    /**
     * Ends the reconnect process.
     */
    protected void endReconnect() {
        // Closing and dropping the reconnector lets a later manageReconnect create a fresh one,
        // since manageReconnect refuses to start while one is held.
        if (reconnector != null)
            reconnector.close();
        reconnector = null;

        // The test outside the monitor only skips the lock when no connect is under way; the flag
        // is volatile, so this read sees writes from other threads.
        if (connecting)
            synchronized (this) {
                connecting = false;
                // Wakes a thread waiting in waitForConnectionState before its 500 ms slice ends;
                // on rechecking it finds connecting false and, if it waits for online, returns
                // false.
                notifyAll();
            }
    }

    /***
     * Manage the reconnect.
     */
    protected void manageReconnect() {
        // Three guards: reconnect turned off, owner closed, or a reconnector already held;
        // together they keep at most one reconnector alive.
        if (!owner.getReconnect() || owner.isClosed() || reconnector != null)
            return;

        // A recent admin error blocks the reconnect: for example, an error 4000 ms ago returns
        // here, while one 12000 ms ago lets a reconnector start.
        if (System.currentTimeMillis() - owner.getAdminHandler().getLastAdminError() < 10000)
            return;

        reconnector = new ExternalClientReconnector(owner);
        // The reconnector is stored before start, so a second loss reported while it runs returns
        // at the null check above.
        reconnector.start();
    }


    /***
     * The connection was lost.
     * @param reason The reason for the disconnection.
     */
    protected void connectionLost(final IClientListener.ReasonClose reason) {
        // A loss while connecting (a refused log-on) ends that attempt's wait for the online state.
        connecting = false;
        // The cleanup is handed to Toolbox.invokeLater instead of running on the reporting thread,
        // while the flag reset above takes effect at once.
        Runnable onSwing = new Runnable() {
            public void run() {
                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("Connection lost to server: "
                            + owner.getClientName() + " : " + reason);

                owner.getManager().setClientConnection(owner);

                // Both authorization holders are static and may be unset, hence the null checks.
                if (ToolEventHandler.authorization != null)
                    ToolEventHandler.authorization.clientClosed(owner);
                if (ToolEventHandler.authorizationView != null)
                    ToolEventHandler.authorizationView.clientClosed(owner);

                /**
                 * Remove the friends list.
                 */
                owner.getFriendsList().removeAll();

                /**
                 * Remove friends from live view.
                 */
                owner.getAPI().removeAllProtocolGroups(owner.getNode());

                /**
                 * Update the node
                 */
                owner.getNode().update();

                owner.setClient(owner);

                /**
                 * Post event.
                 */
                owner.getAPI().postEvent(new ProtocolEvent(4));


                // Only unexpected closes lead to a reconnect attempt; a close on purpose or
                // because the account logged in elsewhere leaves the client offline.
                if (reason != IClientListener.ReasonClose.ON_PURPOSE
                        && reason != IClientListener.ReasonClose.LOGGED_IN_ELSWHERE)
                    manageReconnect();
            }
        };

        Toolbox.invokeLater(onSwing);
    }


    /***
     * Waits for the given connection state to be the current state.
     * @param online The current online.
     * @return true if the given state was the same as the current state.
     */
    protected boolean waitForConnectionState(boolean online) {
        // Start time for the 20000 ms limit; with 500 ms slices that allows about 40 rechecks
        // before giving up.
        long start = System.currentTimeMillis();

        synchronized (this) {
            // A null client ends the loop at once, and the return below then gives false.
            while (owner.getClient() != null && owner.getClient().isOnline() != online) {
                // Waiting for online only makes sense while a connect is in flight; once
                // connectionLost or endReconnect clears connecting, the wait gives up instead of
                // running to the time out.
                if (online && connecting == false)
                    return false;

                // Checked once per pass, so the real wait can overrun 20000 ms by up to one slice.
                if ((System.currentTimeMillis() - start) > TIME_OUT)
                    return false;

                try {
                    // wait releases this monitor even when the caller holds it several times over,
                    // through connect, manageConnect and this method, so endReconnect and other
                    // tasks can take it meanwhile; an interrupt just starts another pass.
                    wait(TIME_SLICE);
                } catch (InterruptedException e) {
                }
            }

            // Reached when the state matches or the client went null; only the first case counts
            // as success.
            return (owner.getClient() != null);
        }
    }

    /***
     * Performs actual client connection.
     * @return True if successful, false otherwise.
     */
    private synchronized boolean performConnect() {
        /**
         * Fire up the client property connection
         */
        PropertiesConnection propConn = owner.getClient().getPropertiesConnectDefault();

        /**
         * Check for a proxy.
         */
        ProxyEx proxy = owner.getAPI().getProxy();
        // Without a proxy, the connection keeps whatever getPropertiesConnectDefault set up.
        if (proxy != null)
            propConn.setProxy(proxy);

        /**
         * Connect.
         */
        try {
            /**
             * Tell the XMPP that it should use its own presets.
             */
            ProtocolDescription description = owner.getDescription();
            // For this protocol value, the connection must be the XMPP properties type, and its
            // host, port and security flags come from the description; any other type makes the
            // cast throw, which the catch turns into false.
            if (description.protocol == 50) {
                EIMXmppPropertiesConnection xpropConn = (EIMXmppPropertiesConnection) propConn;
                xpropConn.setHostName(description.server);
                xpropConn.setPort(description.port);
                xpropConn.setSecure(description.useSecure);
                xpropConn.setSecureRequired(description.requireSecure);
                xpropConn.setUseXmpp(description.useXMPP);
            }

            /**
             * Perform the connection.
             */
            return owner.getClient().connect(propConn);
        } catch (Throwable t) {
            // Any failure, including a runtime error from the client, is printed and reported as
            // false rather than thrown on to manageConnect.
            t.printStackTrace();
            return false;
        }
    }

    /***
     * Updates the avatar in the background after a forced delay.
     */
    private void updateAvatarLazy() {
        BackgroundTask task = new BackgroundTask("EIM avatar owner set", true) {

            public void performTask() {
                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + ": post set avatar started - forced delay");

                // Waits on the task's own monitor, so notifyAll from endReconnect does not
                // shorten the delay. The 30000 ms wait holds no connection monitor, so connect and
                // disconnect tasks for this client run meanwhile; only the set below takes it.
                synchronized (this) {
                    try {
                        // Interrupting the task ends the delay early; the online check below still
                        // guards the set.
                        wait(AVATAR_SET_DELAY);
                    } catch (InterruptedException e) {
                    }
                }
                synchronized (ExternalClientConnect.this) {
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + ": post set avatar delay complete");

                    // When the client is offline but not null, neither branch runs, and nothing is
                    // set or printed.
                    if (owner.getClient() == null) {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": post set avatar failed");
                    } else if (owner.getClient().isOnline()) {
                        owner.updateLocalAvatar();
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": post set avatar success");
                    }
                }

                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + ": post set avatar ends");
            }
        };

        // Each successful connect starts its own delayed task, and no handle to it is kept.
        task.start();
    }

    /***
     * Management Thread for connection.
     */
    private boolean manageConnect() {
        try {
            if (owner.getAPI().hasDebugToken("protocol"))
                System.out.println("EIM client " + owner + " management: begins");

            // Set before the null check, so even the getClient==null path passes through the
            // finally block that clears it.
            connecting = true;
            // Called after each change of connecting, here and in the finally block, so the
            // manager is handed the owner once the flag holds its new value.
            owner.getManager().setClientConnection(owner);
            if (owner.getClient() != null) {
                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + " management: requesting IClient connect");

                if (!performConnect()) {
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + " management: IClient connect reports failure");
                    // Early returns still run the finally block, which clears connecting and
                    // updates the node.
                    return false;
                }

                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + " management: waiting on connection state");

                // Fails on time out, on a null client, or on a loss that cleared connecting during
                // the wait.
                if (!waitForConnectionState(true)) {
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + " management: connection state failed");
                    return false;
                }

                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + " management: connection state succeeded");
            } else {
                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + " management: getClient==null");
                return false;
            }

            /***
             * Handle the permit state
             */
            try {
                // A failure to set the permit mode is printed but does not fail the connect, since
                // true is still returned.
                owner.getClient().setPermitMode(IContactList.DENY_SOME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (true);
        } finally {
            // Clearing the flag here covers every exit, including an exception thrown out of the
            // try, so isConnected does not stay on CONNECTING.
            connecting = false;
            owner.getManager().setClientConnection(owner);

            // The status, the delayed avatar set and event 3 happen only if the client actually
            // ended up online.
            if (owner.getClient() != null && owner.getClient().isOnline()) {
                /***
                 * Take the current status of the main window, as a status change does
                 */
                ProtocolDescription description = owner.getDescription();
                owner.setGlobalState(owner.getAPI().getStatus(), description.lastStateMessage);

                /**
                 * Lazy avatar set
                 */
                updateAvatarLazy();

                /**
                 * Post event.
                 */
                owner.getAPI().postEvent(new ProtocolEvent(3));

                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + " management: ends");
            }

            // Runs on every exit, online or not.
            owner.getNode().update();
        }
    }


    /***
     * Does a connection for the client.
     * @param listener Listener to receive success/fail status.
     */
    protected void connect(final ExternalClientConnectListener listener) {
        BackgroundTask task = new BackgroundTask("EIM connect", true) {

            // A null listener is allowed; the result is then dropped.
            private void sendResults(boolean state) {
                if (listener != null) {
                    if (state)
                        listener.connectionSucceeded(owner);
                    else
                        listener.connectionFailed(owner);
                }
            }

            public void performTask() {
                // Holding the monitor for the whole decision puts connect and disconnect requests
                // in a queue; but while manageConnect waits, the monitor is released, so a request
                // that enters then sees connecting set and fails at once.
                synchronized (ExternalClientConnect.this) {
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + ": connection request started");

                    // Fails a request that overlaps a connect already under way, or one that has
                    // no client to connect.
                    if (connecting || owner.getClient() == null) {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": connection failed");

                        sendResults(false);
                    } else if (owner.getClient().isOnline()) {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": connection success");
                        // An online client reports success without connecting again.
                        sendResults(true);
                    } else {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": connection management initiated");

                        // The listener hears the result only after manageConnect's finally block
                        // has run, so connecting is already cleared by then.
                        sendResults(manageConnect());
                    }
                }

                if (owner.getAPI().hasDebugToken("protocol"))
                    System.out.println("EIM client " + owner + ": connection request complete");
            }
        };

        task.start();
    }


    /***
     * Management Thread for disconnection.
     */
    private boolean manageDisconnect() {
        try {
            if (owner.getAPI().hasDebugToken("protocol"))
                System.out.println("EIM client " + owner + " management: requesting IClient disconnect");

            // The caller found the client non-null and online under the monitor before coming
            // here, so no null check is made.
            owner.getClient().disconnect();

            if (owner.getAPI().hasDebugToken("protocol"))
                System.out.println("EIM client " + owner + " management: waiting on disconnection state");

            // The result is ignored: once the client goes offline or 20000 ms pass, the cleanup
            // below runs either way; the loop's connecting test does not apply when waiting for
            // offline.
            waitForConnectionState(false);

            /**
             * Remove friends from live view.
             */
            owner.getAPI().removeAllProtocolGroups(owner.getNode());

            /**
             * Update the node
             */
            owner.getNode().update();

            /**
             * Close the file handler
             */
            ((ExternalClientFileHandler) owner.getFileHandler(0)).close();

            if (owner.getAPI().hasDebugToken("protocol"))
                System.out.println("EIM client " + owner + " management: disconnect ends");

            return (true);
        } catch (Exception e) {
            // Any exception, including a failed cast of file handler 0, becomes a false result,
            // and the steps after it are skipped.
            e.printStackTrace();
            return (false);
        }

    }

    /***
     * Does a disconnect for the client.
     * @param listener Listener to receive success/fail status.
     */
    protected void disconnect(final ExternalClientConnectListener listener) {
        BackgroundTask task = new BackgroundTask("EIM disconnect", true) {

            private void sendResults(boolean state) {
                if (listener != null) {
                    if (state)
                        listener.disconnectSucceeded(owner);
                    else
                        listener.disconnectFailed(owner);
                }
            }

            public void performTask() {
                synchronized (ExternalClientConnect.this) {
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + ": disconnection request started");

                    // A disconnect is refused while a connect is in flight; connecting is cleared
                    // only by that connect's finally block, a loss, or endReconnect.
                    if (connecting || owner.getClient() == null) {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": disconnection failed");

                        sendResults(false);
                    } else if (!owner.getClient().isOnline()) {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": disconnection success");

                        // An offline client counts as already disconnected.
                        sendResults(true);
                    } else {
                        if (owner.getAPI().hasDebugToken("protocol"))
                            System.out.println("EIM client " + owner + ": disconnection management initiated");

                        sendResults(manageDisconnect());
                    }

                    // Unlike in connect, this completion message prints while the monitor is still
                    // held.
                    if (owner.getAPI().hasDebugToken("protocol"))
                        System.out.println("EIM client " + owner + ": disconnection request complete");
                }
            }
        };

        task.start();
    }
}
