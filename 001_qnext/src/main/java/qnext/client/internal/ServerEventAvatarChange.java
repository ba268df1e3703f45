/*
 * Holds a uid, an avatar hash and a desktop-avatar flag as boxed values, so any of them may be
 * null. uid and avatarHash can be replaced through setters after construction, while desktopAvatar
 * stays as the constructor set it.
 */
package qnext.client.internal;

public class ServerEventAvatarChange {
    private Integer uid;
    private String avatarHash;
    private Boolean desktopAvatar;

    public ServerEventAvatarChange(Integer uid, String avatarHash, Boolean desktopAvatar) {
        this.uid = uid;
        this.avatarHash = avatarHash;
        this.desktopAvatar = desktopAvatar;
    }

    public Boolean getDesktopAvatar() {
        return desktopAvatar;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text null rather than throwing.
        return "ServerEventAvatarChange{" +
                "uid=" + uid +
                ", avatarHash='" + avatarHash + '\'' +
                ", desktopAvatar=" + desktopAvatar +
                '}';
    }
}
