/*
 * Defines the callbacks an observer gets for events on an IClient: loss of connection with a
 * ReasonClose, contacts arriving or removed, group and owner changes, and ordinary or admin
 * messages. Every callback receives the client first, so one listener can serve several clients
 * and tell them apart. Group and owner changes arrive as int codes from the constants below.
 * ReasonClose pairs each disconnect or login-failure cause with a stable uid and readable text.
 */
package com.zalrelix.eim;

/**
 * 客户端事件的监听接口
 *
 */
public interface IClientListener {

	/* owner */
	
	public static final int OWNER_CHANGED_DETAILS = 0;
	/**
	 * Owner codes use 0 to 2 and group codes use 10 to 12, so the two ranges never overlap.
	 */
	public static final int OWNER_CHANGED_STATUS = 1;
	public static final int OWNER_CHANGED_AVATAR = 2;
	
	/* group */
	
	public static final int GROUP_ADDED = 10;
	public static final int GROUP_RENAMED = 11;
	public static final int GROUP_REMOVED = 12;

    /**
     * 当前户口被断线监听的事件
     *
     * @param client the logoned client
     * @param reason the reason why client break
     */
    void connectionLost(final IClient client, final ReasonClose reason);

    void incomingContact(final IClient client, final IContact contact);

    void incomingGroupNotification(final IClient client, final int nType, final IGroup group);

    void removedContact(final IClient client, final IContact contact);

    void incomingOwnerNotification(final IClient client, final int nType);

    /**
     * 收取消息的事件
     * @param client the logoned client
     * @param msg the incoming msg
     */
    
    void incomingMessage(final IClient client, final IMessage msg);

    /**
     * 当接收到服务通告的信息时便执行的监听方法
     * @param client the logoned client
     * @param msg the incoming msg
     */
    
    void adminMessage(final IClient client, final IMessage msg);

    /**
     * All kinds of reason the clients will break out
     */
    
    public enum ReasonClose {

        LOGIN_ERR_UNKNOWN("EIM_REASON_LOGIN_ERR_UNKNOWN", "Login failed"),
        LOGIN_ERR_USERNAME("EIM_REASON_LOGIN_ERR_USERNAME",
            "Unknown user name"),
        LOGIN_ERR_PASSWORD("EIM_REASON_LOGIN_ERR_PASSWORD",
            "Invalid user name or password"),

        LOGIN_ERR_LOCKED("EIM_REASON_LOGIN_ERR_LOCKED", "User name is locked"),

        LOGIN_ERR_ALREADY("EIM_REASON_LOGIN_ERR_ALREADY",
            "User name login is dublicated"),
        LOGIN_ERR_TEMP_UNAVAILABLE("EIM_REASON_LOGIN_ERR_TEMP_UNAVAILABLE",
            "Service is temporally unavailable"),
        LOGIN_ERR_CONNECTING_TOO_MUCH("EIM_REASON_LOGIN_ERR_CONNECTING_TOO_MUCH",
            "User connecting too much"), LOGIN_ERR_CONNECTING_TOO_MUCH_IP(
            "EIM_REASON_LOGIN_ERR_CONNECTING_TOO_MUCH_IP",
            "Same IP connecting too much"),

        LOGGED_IN_ELSWHERE("EIM_REASON_LOGGED_IN_ELSWHERE",
            "Someone logged in elsewhere"),
        /**
         * The uid here contains LOGIN_ERR_ although the constant name lacks ERR, so match on
         * getUid(), not on the name.
         */
        LOGIN_CLIENT_TOO_OLD("EIM_REASON_LOGIN_ERR_CLIENT_TOO_OLD",
            "User connecting with too old client"),
        LOGIN_CAPTCHA_REQUIRED("EIM_REASON_LOGIN_ERR_CAPTCHA_REQUIRED", "Image verification (captcha) is required. Try to login with a web browser"),


        /**
         * Unknown reason.
         */

        UNKNOWN("EIM_DISCONNECT_REASON_UNKNOWN",
            "Connection closed (unknown reason)"),

        /**
         * The client was disconnected on purpose if using this cause.
         */
        
        ON_PURPOSE("EIM_DISCONNECT_REASON_ON_PURPOSE",
            "Disconnected on purpose"),

        IO_EXCEPTION("EIM_REASON_IO_EXCEPTION", "I/O error"),

        /**
         * This uid starts with LOGIN_ERR_ rather than the EIM_REASON_ prefix the others use.
         */
        SETTING_SECURITY_CONNECTION("LOGIN_ERR_ERROR_SETTING_SECURITY_CONNECTION", "Error setting security connection");

        private final String uid;
        private final String description;
    
        /**
         * The first argument is kept as the uid, not as the enum name.
         */
        private ReasonClose( final String name, final String description ) {
            this.uid = name;
            this.description = description;
        }

        /**
         * Returns the readable description, so printing a reason shows text like "I/O error"; use
         * name() for the constant and getUid() for the key.
         */
        @Override
		public String toString() {
            return description;
        }
    
        public String getUid() {
            return uid;
        }
        
    }

}
