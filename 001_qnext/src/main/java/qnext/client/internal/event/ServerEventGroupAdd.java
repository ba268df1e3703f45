/*
 * Immutable record of a group's mid, boxed default flag and name, all fixed by the constructor
 * with no setters.
 */
package qnext.client.internal.event;

/**
 * Event of added contact list group.
 */
public class ServerEventGroupAdd {
    private Integer mid;
    private Boolean defaultFlag;
    private String name;

    public ServerEventGroupAdd(Integer mid, Boolean defaultFlag, String name) {
        this.mid = mid;
        this.defaultFlag = defaultFlag;
        this.name = name;
    }

    public Integer getMid() {
        return mid;
    }

    public Boolean getDefaultFlag() {
        return defaultFlag;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Labels defaultFlag as isDefault in the output, so the printed name differs from the
        // field name.
        return "ServerEventGroupAdd{" +
                "mid=" + mid +
                ", isDefault=" + defaultFlag +
                ", name='" + name + '\'' +
                '}';
    }
}
