package qnext.peernode.message.external;

/**
 * Pairs a user with the group associated with them.
 * 
 */
public class ExternalGroupPending {
	/**
	 * Group name
	 */
	private String group;

	/**
	 * User associated with this group
	 */
	private String user;

	/**
	 * Instance constructor
	 * 
	 * @param group
	 *            Group associated with the user, if any
	 * @param user
	 *            User to associate with group
	 */
	protected ExternalGroupPending(String group, String user) {
		// Either value may be null.
		this.group= group;
		this.user= user;
	}

	/**
	 * Return the name of the group.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Return the user associated with the group.
	 */
	public String getUser() {
		return user;
	}
}
