/*
 * Records a contact-list addition in fields set once by the constructor, plus a derived targetUid.
 * When mid is 0, name is read as a decimal number, the same rule the block, remove and details
 * events use; otherwise targetUid stays null. There are no setters, so nothing changes after
 * construction.
 */
package qnext.client.internal.event;

/**
 * Event of added contact.
 */
public class ServerEventContactAdd {
    private Integer mid;
    private String avatarHash;
    private String name;
    private Integer state;
    private String group;
    private String displayName;
    private String statusMessage;
    private Boolean online;
    private Integer uid;
    private Integer targetUid;
    private Boolean visible;
    private Integer sortOrder;

    /**
     * mid must not be null, because comparing it with 0 unboxes it and throws
     * NullPointerException.
     */
    public ServerEventContactAdd(Integer mid, Integer uid, String avatarHash, String name, Integer state,
                                 String group, String displayName, String statusMessage, Boolean online, Boolean visible, Integer sortOrder) {
        this.uid = uid;
        this.mid = mid;
        this.avatarHash = avatarHash;
        this.name = name;
        this.state = state;
        this.group = group;
        this.displayName = displayName;
        this.statusMessage = statusMessage;
        this.online = online;
        this.visible = visible;
        this.sortOrder = sortOrder;
        // For mid 0 and name "1234", targetUid becomes 1234; for mid 3, or a null name, it is
        // null. A non-numeric name with mid 0 makes parseInt throw NumberFormatException, so
        // construction fails.
        if (mid == 0 && name != null){
            targetUid = Integer.parseInt(name);
        } else {
            targetUid = null;
        }
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Integer getMid() {
        return mid;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public String getName() {
        return name;
    }

    public Integer getState() {
        return state;
    }

    public String getGroup() {
        return group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Integer getUid() {
        return uid;
    }

    public Integer getTargetUid() {
        return targetUid;
    }

    public Boolean getOnline() {
        return online;
    }

    @Override
    public String toString() {
        // visible and sortOrder are left out of this text.
        return "ServerEventContactAdd{" +
                "mid=" + mid +
                ", avatarHash='" + avatarHash + '\'' +
                ", name='" + name + '\'' +
                ", state=" + state +
                ", group='" + group + '\'' +
                ", displayName='" + displayName + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", online=" + online +
                ", uid=" + uid +
                ", targetUid=" + targetUid +
                '}';
    }
}
