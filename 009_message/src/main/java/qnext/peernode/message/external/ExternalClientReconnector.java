package qnext.peernode.message.external;

/**
 * Thread that repeatedly tries to reconnect a disconnected external client.
 * 
 */
public final class ExternalClientReconnector extends Thread implements ExternalClientConnectListener {
	/**
	 * Set only in synchronized close() and read by run() while holding the same monitor.
	 */
	private boolean abortReconnection= false;

	/**
	 * The first attempt comes after 10 s, and every later attempt after 60 s.
	 */
	protected static final int INITIAL_DELAY= 10000;
	protected static final int RECONNECT_DELAY= 60000;

	/**
	 * Instance owner
	 */
	private ExternalClient owner;

	/**
	 * Instance constructor passing in reference to owner client.
	 * 
	 * @param client
	 *            Client we are owned by
	 */
	public ExternalClientReconnector(ExternalClient client) {
		super(ExternalClientManager.getThreadGroup(), "External Client Reconnector: " + client.getDescription().username);

		owner= client;
		// A daemon thread, so a pending reconnect never keeps the JVM alive.
		setDaemon(true);
	}

	/**
	 * Force thread to terminate at earliest possible opportunity.
	 */
	public synchronized void close() {
		// Wakes run() from either wait, so the abort is seen right away.
		abortReconnection= true;
		notifyAll();
	}

	/**
	 * Method used to monitor status of connection for thread.
	 * 
	 * @return True if reconnection should be aborted, false if we should keep trying
	 */
	private boolean isAbortReconnect() {
		// If we are asked to close or we are no longer disconnected, abort the effort
		return abortReconnection || (owner.getConnectHandler().isConnected() != 1);
	}

	/**
	 * Reconnection failed, wake up run loop.
	 */
	public synchronized void connectionFailed(ExternalClient client) {
		notifyAll();
	}

	/**
	 * Reconnection succeeded, wake up run loop.
	 */
	public synchronized void connectionSucceeded(ExternalClient client) {
		notifyAll();
	}

	/**
	 * Unused interface callback for when disconnect() succeeds
	 */
	public void disconnectSucceeded(ExternalClient client) {
	}

	/**
	 * Unused interface callback for when disconnect() fails
	 */
	public void disconnectFailed(ExternalClient client) {
	}

	/**
	 * Helper method to wait on our monitor for up to the given ms (0 waits until
	 * notified)
	 */
	private void waitTime(long time) {
		try {
			// wait() releases the monitor, letting close() and the connect callbacks in.
			// Interruptions are ignored, and the caller re-checks the abort condition.
			wait(time);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Main loop for reconnector thread.
	 */
	@Override
	public synchronized void run() {
		try {
			long time= INITIAL_DELAY;

			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("EIM client " + owner + ": reconnector starting");

			// The loop also ends as soon as the connect handler leaves state 1, not only on
			// close().
			while (!isAbortReconnect()) {
				// Wait for the current delay before issuing reconnect
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": reconnector pausing for " + time + " ms");
				waitTime(time);

				// close() or a state change may have arrived during the pause.
				if (isAbortReconnect())
					return;

				// Issue the request, then wait on our own monitor (ourself)
				// for results
				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": reconnector requesting connection");
				// The callbacks are synchronized, so one from another thread can't notify until
				// wait(0) below releases the monitor; the wake-up is not lost.
				owner.getConnectHandler().connect(this);

				if (owner.getAPI().hasDebugToken("protocol"))
					System.out.println("EIM client " + owner + ": wait() for results of connection");
				// Waits with no timeout for connectionFailed, connectionSucceeded or close().
				waitTime(0);

				// Make all future connection attempts wait longer
				time= RECONNECT_DELAY;
			}
		} finally {
			// Runs on every exit, including the early return and exceptions.
			owner.getConnectHandler().endReconnect();
		}
	}
}
