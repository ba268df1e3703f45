/*
 * Immutable wrapper for a single boxed mid with no setter; the mid may be null and is then printed
 * as null.
 */
package qnext.client.internal.event;

/**
 * Event of ready contact list.
 */
public class ServerEventContactListReady {
    private Integer mid;

    public ServerEventContactListReady(Integer mid) {
        this.mid = mid;
    }

    public Integer getMid() {
        return mid;
    }

    @Override
    public String toString() {
        return "ServerEventContactListReady{" +
                "mid=" + mid +
                '}';
    }
}
