/*
 * Exposes an MSN session's property connection, display name, list store and roster.
 */
package com.zalrelix.eim.service.msn;

public interface MsnSession {
	public UserPropertyProvider getConnection();
	public String getDisplayName();
    public PermissionFlags getListStore();
    public EmailDomains getRoster();
}
