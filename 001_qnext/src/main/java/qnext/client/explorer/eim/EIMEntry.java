package qnext.client.explorer.eim;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;

import qnext.client.server.ClientContext;
import qnext.services.peernode.ClientSubscriber;

/**
 * An instant messaging account (of another network) shown as a desk item of the IM page: the
 * network's large icon and the account's name, with the network's name as tooltip.
 */
final class EIMEntry
{
	private final ClientSubscriber account;
	private final DeskItem deskItem;

	EIMEntry(final ClientContext context, final ClientSubscriber account, final int id, final IDeskItemListener listener)
	{
		this.account = account;
		deskItem = new DeskItem(id, account.getProtocolLargeIcon(), account.getDisplayName(), listener, account.getProtocolName());
	}

	ClientSubscriber getAccount()
	{
		return account;
	}

	DeskItem getDeskItem()
	{
		return deskItem;
	}
}
