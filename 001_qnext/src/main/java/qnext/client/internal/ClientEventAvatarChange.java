/*
 * Holds the new avatar icon; the field is set only in the constructor.
 */
package qnext.client.internal;

import javax.swing.Icon;

public class ClientEventAvatarChange
{
	private Icon avatar;

	public ClientEventAvatarChange(Icon avatar)
	{
		this.avatar = avatar;
	}


	public Icon getAvatar()
	{
		return avatar;
	}}
