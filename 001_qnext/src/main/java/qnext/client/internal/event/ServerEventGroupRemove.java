/*
 * Immutable pair of a boxed mid and a group name, both set by the constructor without checks, so
 * either may be null and toString then prints null.
 */
package qnext.client.internal.event;

/**
 * Event of removed contact list group.
 */
public class ServerEventGroupRemove {
    private Integer mid;
    private String name;

    public ServerEventGroupRemove(Integer mid, String name) {
        this.mid = mid;
        this.name = name;
    }

    public Integer getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ServerEventGroupRemove{" +
                "mid=" + mid +
                ", name='" + name + '\'' +
                '}';
    }
}
