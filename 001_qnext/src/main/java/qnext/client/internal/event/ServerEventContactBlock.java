/*
 * Immutable record of a contact with a Boolean block flag, and a targetUid derived in the
 * constructor the same way as in the add and remove events.
 */
package qnext.client.internal.event;

/**
 * Event of blocking one's contact.
 */
public class ServerEventContactBlock {
    private Integer uid;
    private Integer mid;
    private String name;
    private Integer targetUid;
    private Boolean block;
    private String displayName;

    /**
     * The argument order is mid, uid, name, displayName, block; a null mid throws
     * NullPointerException at the == 0 test.
     */
    public ServerEventContactBlock(Integer mid, Integer uid, String name, String displayName, Boolean block) {
        this.mid = mid;
        this.uid = uid;
        this.name = name;
        this.block = block;
        this.displayName = displayName;
        // targetUid is name parsed as an int only when mid is 0 and name is present, e.g. "42"
        // gives 42; non-numeric text throws NumberFormatException.
        if (mid == 0 && name != null){
            targetUid = Integer.parseInt(name);
        } else {
            targetUid = null;
        }
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getMid() {
        return mid;
    }

    public String getName() {
        return name;
    }

    public Integer getTargetUid() {
        return targetUid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getBlock() {
        return block;
    }

    @Override
    public String toString() {
        return "ServerEventContactBlock{" +
                "uid=" + uid +
                ", mid=" + mid +
                ", name='" + name + '\'' +
                ", targetUid=" + targetUid +
                ", block=" + block +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
