package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItem;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;

/**
 * An instanced game service shown as a desk item of the games page: its wizard icon and name,
 * with the configuration's short description as tooltip. Entries sort as the games page orders
 * them (by service name, ignoring case).
 */
final class GameEntry implements Comparable
{
	private final PeerService	service;
	private final Games			games;
	private final DeskItem		deskItem;

	GameEntry(ClientContext context,PeerService service,PeerConfiguration config,int id,Games games)
	{
		this.service=service;
		this.games=games;

		Icon icon=service.getWizardIcon();
		deskItem=new DeskItem(id,(icon instanceof ImageIcon) ? (ImageIcon)icon : null,service.getName(),games,config.getShortDescription());
	}

	PeerService getService()
	{
		return service;
	}

	DeskItem getDeskItem()
	{
		return deskItem;
	}

	public int compareTo(Object other)
	{
		return games.compare(this,(GameEntry)other);
	}
}
