/*
 * Value holder that describes one zone: a string id, a name, a description, an int zone id and an
 * icon. All five are fixed at construction and exposed through getters.
 */
package qnext.client.internal;

import javax.swing.Icon;

public class ClientEventZone
{
	private String	id;

	private String	name;

	private String	desc;

	private int		zoneId;

	private Icon	icon;

	public ClientEventZone(String id, String name, String desc, int zoneId, Icon icon)
	{
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.zoneId = zoneId;
		this.icon = icon;
	}

	public String getID()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDesc()
	{
		return this.desc;
	}

	public int getZID()
	{
		return this.zoneId;
	}

	public Icon getIcon()
	{
		return this.icon;
	}

	/**
	 * Lists all five fields; the icon prints through its own toString, and a null field prints as
	 * null.
	 */
	public String toString()
	{
		return "ClientEventZone{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", desc='" + desc + '\'' + ", ZID=" + zoneId + ", icon=" + icon + '}';
	}
}
