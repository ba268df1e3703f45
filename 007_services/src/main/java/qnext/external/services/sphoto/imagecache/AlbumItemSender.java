/*
 * Answers data requests for one node of an album tree, the node whose Duid is the task's target.
 * Before each request, ItemRequestHandler runs ensureConnected, which searches the tree
 * depth-first and stores the match as currentItem. sendAlbumCover then posts the album's items as
 * child descriptors, and sendAlbumName replies with the album's name and cover. A successful
 * search is remembered so later requests skip it, while a failed one is tried again on the next
 * request.
 */
package qnext.external.services.sphoto.imagecache;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.NodeDescriptor;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.descriptor.ChildDescriptor;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.send.DataSendItemTask;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.AlbumItem;

public class AlbumItemSender extends DataSendItemTask
{
	private Album album;

	private AlbumItem currentItem;

	private boolean connected = false;

	/**
	 *
	 * @param album
	 */
	public AlbumItemSender(Album album)
	{
		this.album = album;
	}

	@Override
	protected void sendAlbumCover( final AsyncResult request)
	{
		final Album albumItem = (Album) getCurrentItem();
		// An item the album tree does not hold (ensureConnected failed) is answered with no
		// children, which marks its node failed.
		if(null == albumItem)
		{
			getRequestSink().post(new AsyncResult(new NodeDescriptor(getTargetDuid(), null)));
			return;
		}
		final ChildDescriptor[] items = toHandles(albumItem.getAllItems());
		// The descriptor carries the album's own Duid from its info record, with one handle per
		// item.
		final Duid duid = albumItem.getInfo().getDuid();
		final NodeDescriptor descriptor = new NodeDescriptor(duid, items);
		final AsyncResult response = new AsyncResult(descriptor);

		getRequestSink().post(response);
	}

	@Override
	protected void sendAlbumName(final AsyncResult request)
	{
		final Album albumItem = (Album) getCurrentItem();
		final Properties props = new Properties();
		// An item the album tree does not hold has no name or cover to send.
		if(null == albumItem)
		{
			getReplySink().reply(new AsyncResult(props));
			return;
		}
		props.setString("Name", albumItem.getString("Name"));

		final Duid coverUnit = albumItem.getCover();

		// When the album has no cover, only Name is sent.
		if(null != coverUnit)
		{
			props.setString("AlbumCover", coverUnit.toString());
		}

		getReplySink().reply(new AsyncResult(props));
	}

	private ChildDescriptor[] toHandles(final Collection items)
	{
		int index = 0;
		// Each handle gets its position and the total count. For example, three items give
		// positions 0, 1 and 2, each with count 3.
		final ChildDescriptor array[] = new ChildDescriptor[items.size()];

		for(Iterator iterator = items.iterator(); iterator.hasNext(); index++)
		{
			AlbumItem item = (AlbumItem) iterator.next();
			final DataRecord record = item.getInfo();
			final ChildDescriptor itemHandle =
					new ChildDescriptor(null, record, index, items.size());
			array[index] = itemHandle;
		}

		return array;
	}

	public AlbumItem getCurrentItem()
	{
		return currentItem;
	}

	protected boolean matchItem(AlbumItem fromAlbum)
	{
		// A match also records the item as currentItem, which the send methods read.
		boolean result = fromAlbum.getDuid().equals(getTargetDuid());
		if(true == result)
		{
			this.currentItem = fromAlbum;
		}

		return result;
	}

	/**
	 * Synchronized so that two requests don't search at once. A failure is only logged with a
	 * stack trace and is reported through the false result.
	 */
	protected synchronized boolean ensureConnected(final Duid itemDuid)
	{
		if(false == connected)
		{
			connected = connectItem(album);
		}

		if(false == connected)
		{
			try
			{
				throw new IllegalStateException("Item ("+itemDuid+") is not conencted");
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}

		return connected;
	}

	protected boolean connectItem(AlbumItem item)
	{
		// Trace for root R with sub-albums A (which holds A1) and B, with target A1: R fails, A
		// fails, the recursion into A finds A1, and the loop stops without visiting B.
		boolean result = matchItem(item);

		if(false == result)
		{
			final List subalbums = ((Album) item).getSubAlbums();

			for(final Iterator iterator = subalbums.iterator();iterator.hasNext();)
			{
				Album subItem = (Album) iterator.next();
				result = matchItem(subItem);

				if(false == result)
				{
					result = connectItem(subItem);

					if(result)
					{
						break;
					}
				}
				else break;
			}

		}

		return result;
	}

	@Override
	protected CommandFactory createHandler()
	{
		return new ItemRequestHandler(this);
	}

	protected class ItemRequestHandler extends BaseCommand
	{
		public ItemRequestHandler(CommandHost host)
		{
			super(host);
		}

		@Override
		public CommandResult execute()
		{
			// Connecting first sets currentItem for the send methods; the result is not checked,
			// as they answer an item that was not found themselves.
			final Duid pendingItemDuid = AlbumItemSender.this.getTargetDuid();
			AlbumItemSender.this.ensureConnected(pendingItemDuid);

			return super.execute();
		}
	}
}
