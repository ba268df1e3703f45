/*
 * Decides what to queue while a photo send walks its nodes, in two phases set by the phase field.
 * While Analysing, it counts images and nodes for progress and gathers image comments. Otherwise
 * it queues the child tiles of each album, image and tile folder, cutting images larger than 1024
 * pixels down to the tiles that size needs. Each binary tile advances the completed count, and the
 * first one also writes the gathered comments to ZoneSearchCache under outputName. When sending is
 * prepared again, the last image handled is queued once more as pending.
 */
package qnext.external.services.sphoto.imagecache;

import java.awt.Dimension;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContainer.ChildList;
import qnext.external.services.common.data.send.DataSendTask;
import qnext.external.services.sphoto.KPSService;
import qnext.external.services.sphoto.pyramid.PyramidParam;
import qnext.external.services.sphoto.pyramid.PyramidParams;
import qnext.external.services.sphoto.core.pyramid.node.AlbumNode;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;

/**
 * qnext.external.services.sphoto.imagecache.ImageSendTask
 */
public class ImageSendTask extends DataSendTask
{
	private String outputName;

	private StringBuffer commentBuffer;

	private boolean firstItem = true;

	private KPSService kpsService;

	private Duid lastDuid;
	private Duid pendingDuid;

	private Duid currentDuid;

	/**
	 * Largest image side in pixels that is sent in full; larger images are cut at the pyramid
	 * level that fits this size.
	 */
	private static final int MAX_DIMENSION = 1024;

	public ImageSendTask(KPSService service)
	{
		kpsService = service;
		commentBuffer = new StringBuffer();
	}

	@Override
	protected void prepareSendNodes()
	{
		sendNodeSet = kpsService.getSendNodeSet();
		staticConnection = kpsService.getStaticConnection();
		super.prepareSendNodes();
		// Queuing the last image again and marking it pending means its next visit queues only its
		// tile folder.
		if (null != lastDuid)
		{
			queueDuid(lastDuid);
			pendingDuid = lastDuid;
		}
	}

	@Override
	protected void releaseResources()
	{
		super.releaseResources();
		kpsService.freeResources();
	}

	@Override
	protected void handleNode(AbstractNode node)
	{
		if (node instanceof BinaryTile)
		{
			//noinspection ConstantConditions
			if(true == firstItem)
			{
				firstItem = false;

				ZoneSearchCache.writeCachedText(outputName, getApi(), commentBuffer.toString());
				// The comments gathered while analysing are written once and the buffer is then
				// dropped, so appendComments must run before the first binary tile.
				commentBuffer = null;
			}

			completedCount++; // next item sent
			updateProgress();
		}
		else
		if (node instanceof TileContainer)
		{
			final TileContainer folder = (TileContainer) node;

			// Folders with error code 2 queue nothing.
			if(2 == folder.getErrorCode())
			{
				return;
			}

			final ChildList childList = folder.getChildList();
			final int currentLevel = countImagesToSend(folder.findParentFolder());

			// A folder is expanded only when it differs from the last one. For example, a count of
			// 9 queues children 3, 2, 1 and 0, while a count of 5 or less queues none.
			if((null == currentDuid) || (false == currentDuid.equals(folder.getDuid())))
			{
				final int readyToSend = currentLevel - 5;
				final int lastIndex = readyToSend - 1;

				for(int index = lastIndex; (0 <= index); index--)
				{
					queueDuid(childList.getDuid(index));
				}

				currentDuid = folder.getDuid();
			}
		}
		else
		if (node instanceof ImageRectUniTile)
		{
			final ImageRectUniTile imageNode = (ImageRectUniTile) node;
			final ChildList childList = imageNode.getChildList();
			final int currentLevel = countImagesToSend(imageNode);

			if("Analysing" == phase)
			{
				analysedImages += currentLevel;
				analysedItems++;
				appendComments(imageNode);
				updateProgress();
			}
			else
			{
				lastDuid = node.getDuid();

				final int listSize = childList.getCount();
				// True when the last child is a tile folder, found by its TUID; an empty list
				// gives false.
				final boolean sendImmediately = (0 >= listSize)
				? false
						: childList.getTuid(listSize-1).equals(TileContainer.TUID);

				// On the second visit of the pending image, only the tile folder is queued, if
				// there is one.
				if((null != pendingDuid) && (pendingDuid.equals(node.getDuid())))
				{
					if(sendImmediately)
					{
						final Duid nextDuid = childList.getDuid(childList.getCount()-1);
						queueDuid(nextDuid);
					}
				}
				else
				{
					int readyToSend = currentLevel;

					if(sendImmediately)
					{
						// With a tile folder present, the count is capped at the number of
						// children; for example, 12 wanted with 7 children queues 7.
						readyToSend = Math.min(currentLevel, childList.getCount());
					}

					final int lastIndex = readyToSend - 1;

					for (int index = lastIndex; (0 <= index); index--)
					{
						queueDuid(childList.getDuid(index));
					}

					pendingDuid = node.getDuid();
					queueDuid(pendingDuid);
				}
			}
		}
		else
		if (node instanceof AlbumNode)
		{
			final AlbumNode album = (AlbumNode) node;
			final ChildList itemList = album.getChildList();
			final int listSize = itemList.getCount();

			if("Analysing" == phase)
			{
				// While analysing, every child is queued at once and in order, and the count feeds
				// progress.
				for(int index = 0; index < listSize; index++)
				{
					final Duid childDuid = itemList.getDuid(index);
					queueDuidImmediate(childDuid);
				}

				analysedNodes += listSize;
				analysedItems++;

				updateProgress();
			}
			else
			{
				// When sending, children are queued from last to first.
				for(int index = listSize-1; (0 <= index); index--)
				{
					Duid childDuid = itemList.getDuid(index);
					queueDuid(childDuid);
				}
			}
		}
	}

	@Override
	protected void finishSend()
	{
		super.finishSend();
	}

	protected void onSendComplete()
	{
	}

	protected void appendComments(final ImageRectUniTile imageData)
	{
		final Properties comments = imageData.getProperty();
		final String cmt = comments.getString("User Comment");
		if(null != cmt)
		{
			commentBuffer.append(cmt).append(ConfigStore.NEWLINE);
		}

		final String ich = comments.getString("Image Description");
		if(null != ich)
		{
			commentBuffer.append(ich).append(ConfigStore.NEWLINE);
		}
	}

	protected int countImagesToSend(final ImageRectUniTile imageData)
	{
		int result = 0;

		// An image with a nonzero error code counts as 0 tiles.
		if(0 == imageData.getErrorCode())
		{
			final PyramidParams params = imageData.getTileInfo();
			final Dimension sourceSize = params.getSize();
			final int srcX = (int)sourceSize.getWidth();
			final int srcY = (int)sourceSize.getHeight();

			// The longer side picks the level, so a 3000x2000 image uses levelForWidth. totalTiles
			// is asked for maxLevel+1, and the result is at least 1.
			if(MAX_DIMENSION < Math.max(srcX, srcY))
			{
				final PyramidParam layout = params.getLayout();
				int maxLevel;

				if(srcX > srcY)
				{
					maxLevel = layout.levelForWidth(MAX_DIMENSION);
				}
				else
				{
					maxLevel = layout.levelForHeight(MAX_DIMENSION);
				}

				result = Math.max(layout.totalTiles(maxLevel+1), 1);
			}
			else
			{
				result = imageData.getLastChildIndex();
			}
		}

		return result;
	}

	public void setOutputName(String outputName)
	{
		this.outputName = outputName;
	}
}
