/*
 * Wires send handlers onto each data node it is given, choosing them by node type. Album and root
 * nodes get an AlbumItemSender over the album. Images get a SharerPhotoConnector with a connection
 * holder, an image loader and a collector. Tile folders and binary tiles reuse their parent
 * image's listeners, or create them when they are missing. Each handler made is added to the
 * inherited handlers collection and to a per-call EventRouter, and handleItem reports true only
 * when that router's result is DONE. After destroy, every later node is refused.
 */
package qnext.external.services.sphoto.imagecache;

import java.util.Collection;
import java.util.LinkedList;

import qnext.external.services.common.data.EventRouter;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.send.DataSendCollector;
import qnext.external.services.common.data.send.DataSendDispatcher;
import qnext.external.services.common.data.send.SendClassHolder;
import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.ItemHandler;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.transfer.PhotoImageLoader;
import qnext.external.services.sphoto.album.image.Album;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectBase;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;

/**
 * qnext.external.services.sphoto.imagecache.ItemAnalysisHandler
 */
public class ItemAnalysisHandler extends DataSendDispatcher implements ItemHandler, Disposable
{
	// 0 = active, 1 = destroyed
	private int state = 0;
	private final DrmSettings drmSettings;
	private ImageLoader listener;
	private Album albumState;

	public ItemAnalysisHandler(final ImageLoader listener, final Album item, final DrmSettings drmSettings)
	{
		this.listener = listener;
		this.albumState = item;
		this.drmSettings = drmSettings;
	}

	@Override
	public boolean handleItem(final Object dataItem)
	{
		// we are destroyed, do not receive more data
		if(1 == state)
		{
			return false;
		}

		boolean handled = false;

		final AbstractNode node = (AbstractNode) dataItem;
		// A fresh router is made per call, so the result reflects only the handlers made for this
		// node.
		final EventRouter router = new EventRouter();

		boolean linked = false;

		// The instanceof checks run in this order and the first match wins, so a node of several
		// of these types takes the earliest branch.
		if (node instanceof AlbumNode || node instanceof RootNode)
		{
			final AlbumItemSender sender = new AlbumItemSender(albumState);
			handlers.add(sender);
			router.addHandler(sender);

			final SendClassHolder holder = new SendClassHolder();

			attachSender(node, holder, sender, router);

			// Only album nodes also get a collector; the root gets just the holder.
			if (node instanceof AlbumNode)
			{
				final DataSendCollector collector = new DataSendCollector();
				attachSender(node, collector, sender, router);
			}

			linked = true;
		}
		else if (node instanceof ImageRectBase)
		{
			final ImageRectBase imageNode = (ImageRectBase) node;
			final SharerPhotoConnector itemSender = new SharerPhotoConnector(listener, albumState, drmSettings);

			handlers.add(itemSender);
			router.addHandler(itemSender);

			SendClassHolder holder = new SendClassHolder();
			attachSender(imageNode, holder, itemSender, router);

			final PhotoImageLoader imageLoader = new PhotoImageLoader();
			// The loader writes what it loads into the image node's own data tree.
			imageLoader.setDataSink(node.getDataTree());
			attachSender(imageNode, imageLoader, itemSender, router);

			DataSendCollector collector = new DataSendCollector();
			attachSender(imageNode, collector, itemSender, router);

			Collection managedObjects = new LinkedList();
			managedObjects.add(itemSender);
			managedObjects.add(holder);
			managedObjects.add(imageLoader);
			managedObjects.add(collector);

			attachSenders(imageNode, managedObjects);
			linked = true;
		}
		else if (node instanceof TileContainer)
		{
			final TileContainer container = (TileContainer) node;
            final ImageRectUniTile parent = container.findParentFolder();
			DataSendListener parentSender = parent.getSender();
			DataSendListener parentItem = parent.getParentItem();

			if(null == parentSender)
			{
				// the parent image has no senders yet
				final SharerPhotoConnector itemSender = new SharerPhotoConnector(listener, albumState, drmSettings);
				handlers.add(itemSender);

				router.addHandler(itemSender);

				final SendClassHolder connectionHolder = new SendClassHolder();
                attachSender(parent, connectionHolder, itemSender, router);

				// The new holder's and loader's listeners replace the null locals, so the folder
				// is linked to them in this same call.
				parentSender = connectionHolder.getListener();

                final PhotoImageLoader imageLoader = new PhotoImageLoader();
				imageLoader.setDataSink(parent.getDataTree());
                attachSender(parent, imageLoader, itemSender, router);

                parentItem = imageLoader.getListener();

				final Collection managedObjects = new LinkedList();
				managedObjects.add(itemSender);
				managedObjects.add(connectionHolder);

                attachSenders(parent, managedObjects);
			}

			// The folder is linked to the parent's sender first and then to its item listener.
			node.onSendEvent(parentSender);
			node.onSendEvent(parentItem);

			linked = true;
		}
		else if (node instanceof BinaryTile)
		{
		    final BinaryTile tile = (BinaryTile) node;
			final ImageRectUniTile parent = tile.findParentNode();
			final DataSendListener parentSender = parent.getParentItem();

			// When the parent image has no item listener, a connector and a loader are attached to
			// it first.
			if(null == parentSender)
			{
				final SharerPhotoConnector connector =
						new SharerPhotoConnector(listener, albumState, drmSettings);
				handlers.add(connector);
				router.addHandler(connector);

				final PhotoImageLoader loader = new PhotoImageLoader();
				loader.setDataSink(node.getDataTree());
				attachSender(parent, loader, connector, router);
			}

			// The parent's item listener is read again rather than taken from the local, which
			// stays null when it was missing.
			node.onSendEvent(parent.getParentItem());
			linked = true;
		}

		// Node types outside these branches link nothing and return false.
		if(true == linked)
		{
			final CommandResult res = router.getResult();
			handled = (CommandResult.DONE == res);
		}

		return handled;
	}

	@Override
	public void destroy()
	{
		// Double-checked switch from 0 to 1: only the call that flips the state inside the lock
		// goes on to destroy. For example, of two racing calls, the second sees 1 and returns.
		if(0 == state)
		{
			synchronized (this)
			{
				if(0 == state)
				{
					state = 1;
				}
				else
				{
					return;
				}
			}
		}
		else
		if(1 == state)
		{
			return;
		}

		super.destroy();

		// Clearing the album after the base destroy drops this handler's reference to the tree.
		albumState = null;
	}
}
