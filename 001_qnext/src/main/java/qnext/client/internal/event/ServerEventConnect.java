/*
 * Mutable bundle describing a contact's connection. All eight values are passed together to the
 * constructor, and each can be replaced later through its setter. Every field is a boxed type or a
 * String, so null is accepted anywhere and toString prints it as null. Unlike the add, block and
 * remove events, nothing here is derived from another field.
 */
package qnext.client.internal.event;

/**
 * Event of connecting contact.
 */
public class ServerEventConnect {
    private String avatarHash;
    private String displayName;
    private Integer mid;
    private String msg;
    private Integer state;
    private String statusMessage;
    private Integer uid;
    private Boolean desktopAvatar;

    /**
     * The order differs from the other contact events, which take mid and uid first: here uid
     * comes seventh, and an Integer or String argument put in the wrong slot still compiles.
     */
    public ServerEventConnect(String avatarHash, String displayName, Integer mid, String msg, Integer state, String statusMessage, Integer uid, Boolean desktopAvatar) {
        this.avatarHash = avatarHash;
        this.displayName = displayName;
        this.mid = mid;
        this.msg = msg;
        this.state = state;
        this.statusMessage = statusMessage;
        this.uid = uid;
        this.desktopAvatar = desktopAvatar;
    }

    public Boolean getDesktopAvatar() {
        return desktopAvatar;
    }

    public void setDesktopAvatar(Boolean desktopAvatar) {
        this.desktopAvatar = desktopAvatar;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Prints all eight fields, with the String ones in quotes.
        return "ServerEventConnect{" +
                "avatarHash='" + avatarHash + '\'' +
                ", displayName='" + displayName + '\'' +
                ", mid=" + mid +
                ", msg='" + msg + '\'' +
                ", state=" + state +
                ", statusMessage='" + statusMessage + '\'' +
                ", uid=" + uid +
                ", desktopAvatar=" + desktopAvatar +
                '}';
    }
}
