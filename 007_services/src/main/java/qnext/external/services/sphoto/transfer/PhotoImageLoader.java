package qnext.external.services.sphoto.transfer;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.develop.measure.NativeCpuMeasure;
import qnext.external.services.lib.util.core.dispose.Disposer;

/** Loads the images of pyramid tiles and applies them to the tile nodes. */
public class PhotoImageLoader extends qnext.external.services.common.data.send.DataSendBase {

	/** The tree containing all the layers of tiles. */
    private qnext.external.services.sphoto.pyramid.PyramidParams tileTree;
	/**
	 * Maps a tile image id to the tile node waiting for that image; the entry is removed when the
	 * image arrives.
	 */
	private HashMap pendingTiles = new HashMap();
	
	/** Tile images that arrived without a waiting tile node, held by soft references. */
	private HashMap cachedTiles = new HashMap();
	
	/** Requests the tile images. */
	private qnext.external.services.sphoto.listener.EventSink tileRequester;
	
	/** Arrival of Tile Images. */
	private TileCallback tileCallback = new TileCallback();
	
	/** Arrival of Tile Nodes. */
	private NodeListener nodeListener = new NodeListener();
	
	/** Node cache that receives the tile tree subscription. */
    private qnext.external.services.common.data.node.NodeCache dataSink;
	
	/* Measurement */
    public static final boolean MEASURE_LOAD = qnext.external.services.develop.debug.DebugLog.isEnabled("MeasurePhotoImageLoad", false);
	public static final String MEASURE_TAG = "MeasurePhotoImageLoad";
	public static final String SEPARATOR = ", ";
	/**
	 * This map exists only when MEASURE_LOAD is set, and every use of it is guarded by the same
	 * flag.
	 */
	private HashMap loadStartTimes = (true == MEASURE_LOAD) ? new HashMap(): null; 
	
	public void setDataSink(qnext.external.services.common.data.node.NodeCache dataSink) {
		this.dataSink = dataSink;
	}
	static {
		if (true == MEASURE_LOAD) {
			qnext.external.services.develop.debug.DebugLog.openLog(MEASURE_TAG, "./services/KDbg_MeasurePhotoImageLoad.log", 0);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  S U B   T R E E   H A N D L E R.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected qnext.external.services.lib.command.core.CommandFactory createCommandFactory() {
		return new SubTreeHandler(this);
	}
	private class SubTreeHandler extends qnext.external.services.common.data.send.DataSendBase.SubTreeRequestBase {
		public SubTreeHandler(qnext.external.services.lib.command.core.CommandHost bh) {
			super(bh);
		}
		@Override
		public qnext.external.services.lib.command.core.CommandResult onStart() {
			qnext.external.services.lib.command.core.CommandResult rc = super.onStart();
            // Subscribing to rootDuid lets nodeCallback capture the tile tree. rootDuid must
            // already be set by NodeListener.onSubTree.
            qnext.external.services.common.data.Subscription addPath = new qnext.external.services.common.data.Subscription(rootDuid, nodeCallback, true );
			dataSink.onNodeEvent(addPath);
			subTreeNotifier.addListener(subTreeHandler);
			return rc;
		}
		@Override
		public qnext.external.services.lib.command.core.CommandResult onStop() {
			subTreeNotifier.removeListener(subTreeHandler);
			return super.onStop();
		}
	}
	/** Receives changes inside the already initiated sub tree. */
    private qnext.external.services.lib.command.core.SubTreeListener subTreeHandler = new qnext.external.services.lib.command.core.SubTreeListener(this) {
		public void onNodeAdded(qnext.external.services.lib.async.task.result.AsyncResult addInfo) {
            qnext.external.services.common.data.node.AbstractNode node = (qnext.external.services.common.data.node.AbstractNode) addInfo.getValue();
            // Only BinaryTile nodes whose parent is rootDuid get loaded; any other added node is
            // logged and ignored.
            if (false == node instanceof qnext.external.services.sphoto.pyramid.node.BinaryTile) {
				System.out.println("Error in " + getClass().getName() + ":addNode : node:" + node + " is not an instance of BinaryTileBase.");
				return;
			}
            qnext.external.services.sphoto.pyramid.node.BinaryTile bTile = (qnext.external.services.sphoto.pyramid.node.BinaryTile) node;
			try {
				qnext.external.services.common.data.Duid parentDuid = bTile.findParentNode().getDuid();
				if ( false == parentDuid.equals(rootDuid)) {
					System.out.println("Error in " + getClass().getName() + ":addNode : node:" + node + " is not part of the sub Tree.");
					return;
				}
				loadTile(bTile);
			} catch (Exception e) { e.printStackTrace(); }
		}
	};
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  T I L E   T R E E   S U P P O R T.
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Used to retrieve the tile tree as soon as it is send to the host. */
    private qnext.external.services.common.data.interf.Sink nodeCallback = new qnext.external.services.common.data.interf.Sink() {
		public void accept(qnext.external.services.lib.async.task.result.AsyncResult nodeInfo) {
			synchronized (PhotoImageLoader.this) {
				if (STATE_DISPOSED == state) {
					return;
				}
				// Only the first tile tree is kept; later arrivals are ignored. loadTile depends
				// on tileTree being set here.
				if (null == tileTree) {
                    qnext.external.services.sphoto.pyramid.node.ImageRectUniTile nTiles = (qnext.external.services.sphoto.pyramid.node.ImageRectUniTile) (qnext.external.services.common.data.node.AbstractNode) nodeInfo.getValue();
					tileTree = nTiles.getTileInfo();
				}
			}
		}
	};
	
	/** 
	 * Is called for each tile needed to be loaded.
	 * If the tile has been loaded recently (and is still in the cache), load it from there. 
	 *  Otherwise request the images of the whole level from the tile requester.
	 */
	protected void loadTile (qnext.external.services.sphoto.pyramid.node.BinaryTile tile) {
        qnext.external.services.sphoto.pyramid.TileId tileId = tile.resolveTile();
        qnext.external.services.sphoto.pyramid.PyramidParam tiles = tileTree.getLayout();
		
		// Shortcut: look in the cache.
		qnext.external.services.lib.image.ImageId image = tiles.buildTileImage(tileId);
		// A cached image is taken out of the cache, so it serves at most one tile. If the
		// collector has cleared the soft reference, holder stays null and the tile is requested
		// again.
		Reference ref;
		synchronized (this) {
			ref = (Reference) cachedTiles.remove(image);
		}
		qnext.external.services.sphoto.pyramid.TileImageHolder holder = null;
		if ( null != ref) {
            holder = (qnext.external.services.sphoto.pyramid.TileImageHolder) ref.get();
		}
		if (null != holder) {
			applyTile(holder, tile);
			return;
		}		
		
		// Tile not cached.
		if (tileId.isValid() == false) {
			return;
		}
		
		@SuppressWarnings("unused")
		qnext.external.services.common.data.Duid duid = tile.getDuid();

		// load a level (not just this tile).
		Collection level = tiles.tilesAtLevel(tileId.getLayer());
        qnext.external.services.lib.image.ImageId[] levelImages = new qnext.external.services.lib.image.ImageId[level.size()];
		Iterator iter = level.iterator();
        qnext.external.services.sphoto.pyramid.TileId levelTile;
		int i;
		for (i=0; iter.hasNext(); i++) {
            levelTile = (qnext.external.services.sphoto.pyramid.TileId) iter.next();
			levelImages[i] = tiles.buildTileImage(levelTile);
			if ( true == tileId.equals(levelTile)) {
				// Tile image matches the current tile.
				// Specify the current tile as to be filled with the new image. 
				synchronized (this) {
					pendingTiles.put(levelImages[i], tile);
				}
			}
		}

		tileRequester.request(new qnext.external.services.lib.async.task.result.AsyncResult(levelImages));
	}

	private void applyTile(qnext.external.services.sphoto.pyramid.TileImageHolder holder, qnext.external.services.sphoto.pyramid.node.BinaryTile tile) {
		// Apply this tile to the node.
        qnext.external.services.common.data.Duid duid = tile.getDuid();
		
		if (true == MEASURE_LOAD) {
			// startTicks is null when onNode recorded no start for this duid, and is then written
			// as "null".
			Long startTicks = (Long) loadStartTimes.remove(duid);
			qnext.external.services.develop.debug.DebugLog.write(MEASURE_TAG, "" + duid + SEPARATOR + startTicks + SEPARATOR + NativeCpuMeasure.currentTicksMillis());
		}
		
		// The node receives the image data before endExtraction reports the tile as finished to
		// nodeListener.
		tile.setData(holder.getSource().getBytes());
		tile.endExtraction(getSendListener(), true);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  O B S E R V E R   I M P L E M E N T A T I O N S.
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Sets the listener that requests the tile images. */
	@Override
	public void setCallback(qnext.external.services.common.data.interf.Callback listener) {
		// The listener must be an EventSink, or this cast throws. It must be set before loadTile
		// or onSubTree uses tileRequester.
		this.tileRequester = (qnext.external.services.sphoto.listener.EventSink) listener;
	}
	
	/** Is called when requested tile images arrive. */
	class TileCallback implements qnext.external.services.sphoto.listener.PhotoListener {
		public void onChange(qnext.external.services.lib.async.task.result.AsyncResult traverseReg) {
			// destroy holds the same lock, so after it sets STATE_DISPOSED no arriving image is
			// applied or cached.
			synchronized (PhotoImageLoader.this) {
				if (STATE_DISPOSED == state) {
					return;
				}
                if ( null == traverseReg) return;
                qnext.external.services.sphoto.pyramid.TileImageHolder[] image = (qnext.external.services.sphoto.pyramid.TileImageHolder[]) traverseReg.getValue();
				if ( null == image) return;
				for (int i=0; i<image.length; i++) {
                    qnext.external.services.sphoto.pyramid.TileImageHolder holder = image[i];
                    qnext.external.services.lib.image.ImageId imageId = holder.getImage();
                    // Each arriving image either fills the node waiting for it or is kept in
                    // cachedTiles through a soft reference, which the collector may clear under
                    // memory pressure.
                    qnext.external.services.common.data.node.AbstractNode node = (qnext.external.services.common.data.node.AbstractNode) pendingTiles.remove(imageId);
					if ( null != node) {
						applyTile(holder, (qnext.external.services.sphoto.pyramid.node.BinaryTile) node);
					} else {
						cachedTiles.put(imageId, new SoftReference<>( holder ));
					}
				}
			}
		}
	};

	@Override
	public qnext.external.services.common.data.interf.Observer getImageObserver() {
		return tileCallback;
	}
	
	@Override
	public qnext.external.services.common.data.send.event.DataSendListener getSendListener() {
		return nodeListener;
	}
	
	private class NodeListener implements qnext.external.services.common.data.send.event.DataSendListener {
		public void onNode(qnext.external.services.lib.async.task.result.AsyncResult traverseReg  ) {
			if (STATE_DISPOSED == state) {
				return;
			}
			// Start time of the pre-load
			if (true == MEASURE_LOAD) {
				qnext.external.services.common.data.Duid duid = ((qnext.external.services.common.data.node.AbstractNode) traverseReg.getValue()).getDuid();
				// This start time is keyed by node duid; applyTile removes it and logs it together
				// with the end ticks.
				loadStartTimes.put(duid, new Long(NativeCpuMeasure.currentTicksMillis()));
			}
			subTreeHandler.post(traverseReg);
		}
		public void onSubTree(qnext.external.services.common.data.Duid textureUDim) {
			// The same root is used for the subscription in onStart and for the parent check in
			// onNodeAdded. The requester is given it too.
			rootDuid = textureUDim;
			tileRequester.setSubTree(textureUDim);
		}
	};
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  C A C H E.
	////////////////////////////////////////////////////////////////////////////////////////////////////

    private Map tileCache = (HashMap) null;
    private static HashMap staticCache = (HashMap) null;

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//  A S Y N C   C L E A N U P.
	////////////////////////////////////////////////////////////////////////////////////////////////////
    private int state = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_DISPOSED = 1;
	@Override
	public synchronized void destroy() {
        // The first call marks the loader disposed and releases its parts; any later call returns
        // at once. super.destroy runs before the loader's own listeners and maps are disposed.
        if (state == STATE_IDLE) {
			synchronized (this) {
				if (state == STATE_IDLE) {
					state = STATE_DISPOSED;
				}
			}
        } else if (state == STATE_DISPOSED) {
			return;
		}
		super.destroy();
		Disposer.dispose( new Object[] { 
			pendingTiles, 
			tileCallback,
			nodeCallback,
			subTreeHandler,
			nodeListener 
		} );
		pendingTiles = null;
		tileCallback = null;
		nodeCallback = null;
		subTreeHandler = null;
		nodeListener = null;
		tileRequester = null;
		tileTree = null;
		dataSink = null;
	}

}
