/*
 * Immutable record of a contact removal holding mid, uid, name and group, plus a targetUid derived
 * from name by the same rule as the add and block events.
 */
package qnext.client.internal.event;

/**
 * Event of removing contact.
 */
public class ServerEventContactRemove {
    private Integer mid;
    private String name;
    private String group;
    private Integer uid;
    private Integer targetUid;

    /**
     * Takes mid before uid even though uid is assigned first; a null mid throws
     * NullPointerException when compared with 0.
     */
    public ServerEventContactRemove(Integer mid, Integer uid, String name, String group) {
        this.uid = uid;
        this.mid = mid;
        this.name = name;
        this.group = group;
        // For example, mid 0 with name "88" yields 88, while a non-numeric name throws
        // NumberFormatException.
        if (mid == 0 && name != null){
            targetUid = Integer.parseInt(name);
        } else {
            targetUid = null;
        }
    }

    public Integer getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getTargetUid() {
        return targetUid;
    }

    @Override
    public String toString() {
        return "ServerEventContactRemove{" +
                "mid=" + mid +
                ", name='" + name + '\'' +
                ", group='" + group + '\'' +
                ", uid=" + uid +
                ", targetUid=" + targetUid +
                '}';
    }
}
