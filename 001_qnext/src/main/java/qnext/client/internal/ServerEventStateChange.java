/*
 * Immutable record of a location, a state code and a message, fixed at construction.
 */
package qnext.client.internal;

public class ServerEventStateChange {
    private int state;
    private String msg;
    private int location;

    /**
     * Arguments come as location, state, msg, unlike the field order, so swapping the two ints
     * still compiles; toString prints state first.
     */
    public ServerEventStateChange(int location, int state, String msg) {
        this.location = location;
        this.state = state;
        this.msg = msg;
    }
  
    public int getState() {
        return state;
    }

  public int getLocation() {
    return location;
  }

  public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ServerEventStateChange{" +
                "state=" + state +
                ", msg='" + msg + '\'' +
                ", location=" + location +
                '}';
    }
}
