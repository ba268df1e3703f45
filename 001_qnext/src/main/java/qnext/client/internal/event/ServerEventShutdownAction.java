/*
 * Holds one int action code that a caller can read or replace.
 */
package qnext.client.internal.event;

/**
 * Event of server-side shutdown action request
 */
public class ServerEventShutdownAction {

    /**
     * Uses the same single-bit codes as ServerEventShutdown (1, 2, 4 and 8), so for example 0x0002
     * | 0x0008 = 0x000A tests true against both of them with &.
     */
    public static final int PERFORM_SHUTDOWN = 0x0001;
    public static final int PERFORM_RESTART = 0x0002;
    public static final int PERFORM_UPDATES_AVAILABLE = 0x0004;
    public static final int PERFORM_UPDATES_REQUIRED = 0x0008;

    private int performAction;

    public ServerEventShutdownAction(int performAction) {
        this.performAction = performAction;
    }

    public int getPerformAction() {
        return performAction;
    }

    public void setPerformAction(int performAction) {
        this.performAction = performAction;
    }

    @Override
    public String toString() {
        return "ServerEventShutdown{" +
                "performAction=" + performAction +
                '}';
    }
}
