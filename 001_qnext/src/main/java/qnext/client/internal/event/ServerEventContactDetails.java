/*
 * Collects a contact's profile in two stages. The constructor fixes uid, mid, name and displayName
 * and derives parsedMid from them. The remaining fields, such as avatar, group, status and the
 * card fields like email, phones and address, start null and are filled through setters. Of the
 * constructor values, only parsedMid can be changed later. toString reports just the four
 * constructor fields, so data filled in by setters never shows up in that text.
 */
package qnext.client.internal.event;

/**
 * Event of contact details.
 */
public class ServerEventContactDetails {
    private Integer uid;
    private Integer mid;
    private String name;
    private String displayName;
    private Integer parsedMid;
    private String avatarHash;
    private String group;
    private String statusMessage;

    /**
     * These card fields have no constructor argument and stay null until their setters run.
     */
    private String title;
    private String nickname;
    private String email;
    private String phone;
    private String photoUrl;
    private String homePhone;
    private String workPhone;
    private String address;
    private String city;
    private String country;
    private String zip;
    private String notes;


    /**
     * A null mid throws NullPointerException at the == 0 test, so no object is returned.
     */
    public ServerEventContactDetails(Integer mid, Integer uid, String name, String displayName) {
        this.mid = mid;
        this.uid = uid;
        this.name = name;
        this.displayName = displayName;
        // When mid is 0, name must be decimal digits, e.g. "507" gives parsedMid 507, or parseInt
        // throws NumberFormatException; any other mid, or a null name, leaves parsedMid null.
        if (mid == 0 && name != null){
            parsedMid = Integer.parseInt(name);
        } else {
            parsedMid = null;
        }
    }


    /**
     * Returns the number parsed from name when mid was 0, otherwise null, unless setParsedMid has
     * replaced it.
     */
    public Integer getParsedMid() {
        return parsedMid;
    }

    /**
     * Replaces the derived value without any check against mid or name, so the two can disagree
     * afterward.
     */
    public void setParsedMid(Integer parsedMid) {
        this.parsedMid = parsedMid;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Prints only the four fields set by the constructor.
        return "ServerEventContactDetails{" +
                "uid=" + uid +
                ", mid=" + mid +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
