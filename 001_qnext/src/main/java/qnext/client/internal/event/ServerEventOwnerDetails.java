package qnext.client.internal.event;

/**
 * Carries the fields of an owner event. Only uid, mid and displayName are fixed at construction
 * and have no setters. Every other field stays null until its setter is called.
 */
public class ServerEventOwnerDetails {

    private Integer uid;
    private Integer mid;
    private String displayName; //owner's display name
    private String avatarHash;
    private String name;
    private String statusMessage;
    private String group;
    private String email;
    private String clientType;
    private String emailAccount;
    private String msg;
    private String newName;
    private String accountId;
    private String ownerName;
    private String lastSeen;
    private String type;
    private String eim;
    private String sessionId;

    /**
     * Note the argument order: mid comes before uid, the reverse of the field order. Swapping them
     * at a call site still compiles.
     */
    public ServerEventOwnerDetails(Integer mid, Integer uid, String displayName) {
        this.mid = mid;
        this.uid = uid;
        this.displayName = displayName;
    }

    /**
     * @return the avatarHash
     */
    public String getAvatarHash() {
        return avatarHash;
    }

    /**
     * @param avatarHash the avatarHash to set
     */
    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param statusMessage the statusMessage to set
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param group the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the clientType
     */
    public String getClientType() {
        return clientType;
    }

    /**
     * @param clientType the clientType to set
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * @return the emailAccount
     */
    public String getEmailAccount() {
        return emailAccount;
    }

    /**
     * @param emailAccount the emailAccount to set
     */
    public void setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg the msg to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return the newName
     */
    public String getNewName() {
        return newName;
    }

    /**
     * @param newName the newName to set
     */
    public void setNewName(String newName) {
        this.newName = newName;
    }

    /**
     * @return the accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return the ownerName
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * @param ownerName the ownerName to set
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * @return the lastSeen
     */
    public String getLastSeen() {
        return lastSeen;
    }

    /**
     * @param lastSeen the lastSeen to set
     */
    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the eim
     */
    public String getEim() {
        return eim;
    }

	/**
	 * @param eim
	 *            the eim to set
	 */
	public void setEim(String eim) {
		this.eim = eim;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the uid
	 */
	public Integer getUid() {
		return uid;
	}

	/**
	 * @return the mid
	 */
	public Integer getMid() {
		return mid;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

    /**
     * Prints only the three constructor fields, so values set through setters never show up in
     * logs of this object.
     */
    @Override
    public String toString() {
        return "ServerEventOwnerDetails{" +
                "uid=" + uid +
                ", mid=" + mid +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
