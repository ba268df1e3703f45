/*
 * Runs a daemon polling loop that keeps sending a PollRequest built from the values given to the
 * constructor and reacts to each ServerResponse. An error code other than 1, or a thrown
 * exception, counts as an error. While the ten-minute error window is open, the thread sleeps
 * before it retries. Once the window has passed with no good response and MAX_ERRORS errors have
 * built up, the loop stops. A response with code 1 reopens the window and clears the count, and a
 * CLOSE_CB event ends the loop as a normal close. On exit the thread either dispatches a shutdown
 * event through the Redirect or wakes the threads waiting on the object from getLock().
 */
package qnext.client.redirect;

import java.net.URL;
import java.util.Date;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.event.ServerEventShutdownAction;
import qnext.client.redirect.request.PollRequest;
import qnext.client.redirect.session.RedirectSession;

public class CallbackThread extends Thread {
    private static final int MAX_ERRORS = 4;
    private static final int ERROR_WINDOW_MS = 10 * 60 * 1000; // 10 minutes
    private static final double INITIAL_DELAY_MS = 5 * 1000; // 5 seconds

    private static final double DEFAULT_DELAY_MS = 30 * 1000; // 30 seconds
    private static final double MAX_DELAY_MS = 3 * DEFAULT_DELAY_MS; // 90 seconds

    protected Logger log = LogFactory.getLogger(LogCategory.REDIRECT);

    protected Redirect redirect;
    protected RedirectSession connection;
    protected URL url;
    protected Integer pollTimeout;
    protected Integer cursor;
    protected Integer ackId;
    protected Integer callbackId;

    protected boolean active = false;
    protected boolean closedNormally = false;
    protected Integer lastEventId = 0;
    protected boolean stopping = false;
    protected boolean stopRequested = false;
    // errors are only tolerated with a pause until this time; it moves on after every good response
    protected long errorWindowEnd = new Date().getTime() + ERROR_WINDOW_MS;
    protected Object lock = new Object();

    public boolean isClosedNormally() {
        return closedNormally;
    }

    public CallbackThread(final Redirect redirect, final RedirectSession connection, final URL url,
                          final Integer callbackId, Integer pollTimeout, final Integer cursor, final Integer ackId,
                          final Integer lastEventId) {
        // Daemon, so this thread alone does not keep the JVM running.
        setDaemon(true);
        this.redirect = redirect;
        this.connection = connection;
        this.url = url;
        this.pollTimeout = pollTimeout;
        this.cursor = cursor;
        this.ackId = ackId;
        this.callbackId = callbackId;
        this.lastEventId = lastEventId;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Threads waiting on this object are woken with notifyAll only when the loop ends through a
     * CLOSE_CB event.
     */
    public Object getLock() {
        return lock;
    }

    public void setActive(boolean value) {
        active = value;
    }

    /**
     * The first error waits INITIAL_DELAY_MS (5000 ms). Any later error waits DEFAULT_DELAY_MS
     * plus a random share of it, so errorCount 2 gives a delay from 30000 up to just under 60000
     * ms.
     */
    private long computeRetryDelay(int errorCount) {
        if (errorCount == 1) return (long) INITIAL_DELAY_MS;
        return (long) (DEFAULT_DELAY_MS + Math.random() * DEFAULT_DELAY_MS);
    }

    private void pauseBeforeRetry(int errorCount) {
        long delay = computeRetryDelay(errorCount);

        try { 
            log.info("callback thread is taking a nap for " + delay / 1000 + " sec");
            // A failed or interrupted sleep is ignored, and the loop simply polls again sooner.
            Thread.sleep(delay);
        } catch (Throwable t) { }
    }

    @Override
    public void run() {
        log.info("starting callback thread");

        int errorCount = 0;

        do {
            try {
                // A new request is built on every pass, and nothing in this class updates cursor,
                // ackId or lastEventId after construction.
                PollRequest request = new PollRequest(redirect, connection, url, callbackId, pollTimeout, cursor, ackId, lastEventId);
                ServerResponse response = request.execute();

                // Only error code 1 counts as success.
                if (response.getErrorCode() != 1) {
                    errorCount++;

                    log.warning("callback thread got server error #" + errorCount + ": " + response.getErrorCode() + ", " + response.getErrorString());

                    if (new Date().getTime() < errorWindowEnd) {
                        pauseBeforeRetry(errorCount);

                    } else if (errorCount < MAX_ERRORS) {
                        // The window has passed but there are fewer than MAX_ERRORS errors, so the
                        // loop polls again at once without a pause.
                        log.info("avoided time-based poll error restart - too few errors: " + errorCount);

                    } else {
                        log.info("too many poll errors over " + ERROR_WINDOW_MS + "ms. terminating callback thread.");
                        stopping = true;
                    }

                } else {
                    // Each success pushes the deadline ten minutes past now, so the error exit
                    // needs ten minutes with no good response.
                    errorWindowEnd = new Date().getTime() + ERROR_WINDOW_MS;

                    if (errorCount > 0) {
                        log.info("callback thread resetting error counter to 0");
                    }

                    errorCount = 0;

                    ServerEvent serverData = (ServerEvent) response.getServerData();

                    // A CLOSE_CB event is the only place closedNormally becomes true, and that
                    // flag picks the exit path after the loop.
                    if ((serverData != null) && (serverData.getName() != null) && serverData.getName().equals("CLOSE_CB")) {
                        log.info("received callback close notification");
                        Long cbId = (Long) serverData.getData();
                        stopping = true;
                        closedNormally = true;
                    }
                }

            } catch (Throwable t) {
                // Thrown exceptions count as errors and, like server errors, stop the loop once the
                // window has passed and enough of them have built up.
                errorCount++;

                log.warning("unhandled exception (error #" + errorCount + ") in callback thread: ");
                t.printStackTrace();

                // Same window rule as for server errors, except that after the window and below
                // MAX_ERRORS the loop retries without logging.
                if (new Date().getTime() < errorWindowEnd) {
                    pauseBeforeRetry(errorCount);
                } else if (errorCount >= MAX_ERRORS) {
                    log.info("too many poll errors over " + ERROR_WINDOW_MS + "ms. terminating callback thread.");
                    stopping = true;
                }
            }
        } while (!stopping);

        try {
            // Here the loop ended on errors, so a shutdown event is sent through the Redirect
            // instead of waking waiters.
            if (!closedNormally) {
                log.severe("callback thread is terminating due to excessive errors: " + errorCount);

                ServerEventShutdownAction action = new ServerEventShutdownAction(2);
                ServerEvent e = new ServerEvent(0, null, 8, action);

                redirect.dispatchServerEvent(e);

            } else {
                // notifyAll must be called while holding the monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (lock) {
                    log.info("callback closed normally - notifying logout method");
                    lock.notifyAll();
                    log.info("logout method notified");
                }
            }

        } catch (Throwable t) {
            // Failures while dispatching or notifying are only logged, so the thread still
            // finishes.
            log.warning("exception exiting callback thread! " + t.getMessage());
            t.printStackTrace();
        }

        log.info("callback terminating");
    }

}
