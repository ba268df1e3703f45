/*
 * Contact-change record that ClientPeerEventListener builds from a FriendEvent. The type is the
 * friend reason, from 0 to 6, stored alongside the uid and the previous and new names. All values
 * are fixed at construction.
 */
package qnext.client.internal;

public class ClientEventContactChange
{
	private int		type;

	private int		uid;

	private String	oldName;

	private String	newName;

	public ClientEventContactChange(int type, int uid, String oldName, String newName)
	{
		this.type = type;
		this.uid = uid;
		this.oldName = oldName;
		this.newName = newName;
	}

	public String getNewName()
	{
		return this.newName;
	}

	public String getOldName()
	{
		return this.oldName;
	}

	public int getUID()
	{
		return this.uid;
	}

	public int getType()
	{
		return this.type;
	}
}
