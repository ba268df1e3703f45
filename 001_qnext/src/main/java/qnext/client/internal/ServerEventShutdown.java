/*
 * Holds one mutable int action code, read and replaced through its accessors.
 */
package qnext.client.internal;

public class ServerEventShutdown {

    /**
     * Codes are distinct single bits (1, 2, 4, 8), so they can be combined with | and tested with
     * &, e.g. 0x0001 | 0x0004 = 0x0005; performAction itself accepts any int.
     */
    public static final int  PERFORM_SHUTDOWN = 0x0001;
    public static final int  PERFORM_RESTART = 0x0002;
    public static final int  PERFORM_UPDATES_AVAILABLE = 0x0004;
    public static final int  PERFORM_UPDATES_REQUIRED = 0x0008;

    private int  performAction;

    public ServerEventShutdown(int performAction) {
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
