package qnext.peernode.message.external;

import javax.swing.Icon;

/**
 * EIM Friend container class containing information about a buddy.
 * 
 */
public class ExternalFriendContainer {
	private String name;
	private String nick;
	private String group;
	private int status;
	/**
	 * May be null; getResource() returns "" instead.
	 */
	private String resource;
	/**
	 * The avatar and checksum stay null until setAvatar is called.
	 */
	private Icon avatar= null;
	private String checksum= null;

	/**
	 * Instance constructor
	 * 
	 * @param name
	 *            User handle
	 * @param nick
	 *            Nick name (alias)
	 * @param group
	 *            Group to which they belong
	 * @param status
	 *            Status of the friend
	 * @param resource
	 *            Resource of the friend
	 */
	public ExternalFriendContainer(String name, String nick, String group, int status, String resource) {
		this.name= name;
		this.nick= nick;
		this.group= group;
		this.status= status;
		this.resource= resource;
	}

	/**
	 * Update avatar managed for this user.
	 * 
	 * @param avatar
	 *            Avatar to set or null for none
	 * @param checksum
	 *            Checksum of the avatar data
	 */
	protected void setAvatar(Icon avatar, String checksum) {
		// Set together so the checksum always describes the current avatar; null clears both.
		this.avatar= avatar;
		this.checksum= checksum;
	}

	/**
	 * Return user's avatar (buddy icon).
	 * 
	 * @return User's buddy icon or null if none
	 */
	protected Icon getAvatar() {
		return avatar;
	}

	/**
	 * Return checksum for buddy icon contents, so we can detect if the icon has
	 * changed.
	 * 
	 * @return Checksum for image or null if none was set
	 */
	protected String getChecksum() {
		return checksum;
	}

	/**
	 * Returns the user handle for this friend
	 * 
	 * @return A user handle
	 */
	protected String getName() {
		return name;
	}

	/**
	 * Returns the user resource for this friend.
	 * 
	 * @return Friend's resource or "" if none
	 */
	protected String getResource() {
		// Never returns null, so callers can test length() directly.
		return resource == null ? "" : resource;
	}

	/**
	 * Returns the nick name for this friend
	 * 
	 * @return A nick name
	 */
	protected String getNick() {
		return nick;
	}

	/**
	 * Return group name (non-null) if one exists.
	 * 
	 * @return Group name or empty string if none
	 */
	protected String getGroup() {
		// A null group reads as "", so friend list keys and group lookups never see null.
		return (group != null) ? group : "";
	}

	/**
	 * Method to update the group of the contact.
	 * 
	 * @param group
	 *            Group to which user belongs
	 */
	protected void setGroup(String group) {
		// Accepts null; getGroup maps it back to "".
		this.group= group;
	}

	/**
	 * Returns the user status
	 * 
	 * @return A user status
	 */
	protected int getStatus() {
		return status;
	}
}
